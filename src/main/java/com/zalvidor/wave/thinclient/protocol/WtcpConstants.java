/*
 * Gives the WTCP numeric codes names for logging, and tests the bits of endpoint flags. Each code
 * group is a nested class of int constants. Its getName maps a value to a label, or to "?" when
 * the value is unknown, and its two toString overloads pass that label and the value to the shared
 * format helper; the one-argument form uses decimal. WtcpEndpointFlags differs: it takes a long,
 * tests single bits, and its toString lists every known flag that is set instead of naming one
 * value.
 */
package com.zalvidor.wave.thinclient.protocol;

import com.zalvidor.wave.thinclient.util.WtcString;

/**
 * Names of the WTCP numeric values, for logs and flag tests. Each nested class follows the shape
 * of WtcLocatorErrorCodes: constants, getName, toString(int) and toString(int, char).
 */
public class WtcpConstants
{
    /**
     * Builds the quoted label followed by the value in parentheses. With 'd', e.g. CONTROL gives
     * "CONTROL"(4), with the digits from WtcString.formatNumber(value, 1). Any other format char
     * gives "0x" plus the digits from WtcString.toHexString(value, 2).
     */
    private static String format(String name, long value, char format)
    {
        String s;

        switch (format)
        {
        case 'd': s = '\"' + name + "\"(" + WtcString.formatNumber(value, 1) + ')'; break;

        // 'x' and 'h' fall through to default, so they, and every unlisted char, produce hex; only
        // 'd' produces decimal.
        case 'x':
        case 'h':

        default: s = '\"' + name + "\"(0x" + WtcString.toHexString(value, 2) + ')'; break;
        }
        return s;
    }

    public static class WtcpMessageType
    {
        /**
         * Values 1 to 5 are the message types; any other value, including 0, reads "?".
         */
        public static final int HELLO = 1;
        public static final int UDP_HELLO = 2;
        public static final int KEY_EXCHANGE = 3;
        public static final int CONTROL = 4;
        public static final int MEDIA = 5;

        public static String getName(int messageType)
        {
            String s;

            switch (messageType)
            {
            case HELLO: s = "HELLO"; break;
            case UDP_HELLO: s = "UDP_HELLO"; break;
            case KEY_EXCHANGE: s = "KEY_EXCHANGE"; break;
            case CONTROL: s = "CONTROL"; break;
            case MEDIA: s = "MEDIA"; break;

            // An unknown value still prints with its number beside the "?" label, so unexpected
            // codes stay visible in logs.
            default: s = "?"; break;
            }
            return s;
        }

        public static String toString(int messageType)
        {
            // Decimal is the default format for every group's one-argument toString.
            return toString(messageType, 'd');
        }

        public static String toString(int messageType, char format)
        {
            return format(getName(messageType), messageType, format);
        }
    }

    public static class WtcpOpType
    {
        /**
         * Values 1 to 4; 0 and anything above 4 read "?".
         */
        public static final int Request = 1;
        public static final int Response = 2;
        public static final int Unsolicited = 3;
        public static final int Error = 4;

        public static String getName(int opType)
        {
            String s;

            switch (opType)
            {
            case Request: s = "Request"; break;
            case Response: s = "Response"; break;
            case Unsolicited: s = "Unsolicited"; break;
            case Error: s = "Error"; break;

            default: s = "?"; break;
            }
            return s;
        }

        public static String toString(int opType)
        {
            return toString(opType, 'd');
        }

        public static String toString(int opType, char format)
        {
            return format(getName(opType), opType, format);
        }
    }

    public static class WtcpOpCode
    {
        /**
         * Op codes are sparse. The channel codes run 10 to 16, the endpoint codes 20 to 23, the
         * phone and call codes 30 to 39, and the address book and text message codes are 50 and
         * 52. Gaps such as 1, 3, 4, 9 or 51 read "?".
         */
        public static final int Ping = 2;
        public static final int SessionOpen = 5;
        public static final int SessionClose = 6;
        public static final int SetCredentials = 7;
        public static final int SessionResume = 8;
        public static final int ChannelSetActive = 10;
        public static final int ConfigChange = 11;
        public static final int ChannelActivity = 12;
        public static final int ChannelPushToTalk = 13;
        public static final int ChannelMute = 14;
        public static final int ChannelPropertiesGet = 15;
        public static final int ChannelPropertiesSet = 16;
        public static final int EndpointPropertiesSet = 20;
        public static final int EndpointLookup = 21;
        public static final int EndpointPropertiesGet = 22;
        public static final int EndpointPropertyFilterSet = 23;
        public static final int PhoneLinesSetActive = 30;
        public static final int PhoneLineStatus = 31;
        public static final int CallMake = 32;
        public static final int CallOffer = 33;
        public static final int CallAnswer = 34;
        public static final int CallHangup = 35;
        public static final int CallDtmf = 36;
        public static final int CallProgress = 37;
        public static final int CallPushToTalkOn = 38;
        public static final int CallPushToTalkOff = 39;
        public static final int AddressBook = 50;
        public static final int TextMessage = 52;

        /**
         * Each case label must be unique, so adding a constant that reuses an existing value stops
         * this switch from compiling.
         */
        public static String getName(int opCode)
        {
            String s;

            switch (opCode)
            {
            case Ping: s = "Ping"; break;
            case SessionOpen: s = "SessionOpen"; break;
            case SessionClose: s = "SessionClose"; break;
            case SetCredentials: s = "SetCredentials"; break;
            case SessionResume: s = "SessionResume"; break;
            case ChannelSetActive: s = "ChannelSetActive"; break;
            case ConfigChange: s = "ConfigChange"; break;
            case ChannelActivity: s = "ChannelActivity"; break;
            case ChannelPushToTalk: s = "ChannelPushToTalk"; break;
            case ChannelMute: s = "ChannelMute"; break;
            case ChannelPropertiesGet: s = "ChannelPropertiesGet"; break;
            case ChannelPropertiesSet: s = "ChannelPropertiesSet"; break;
            case EndpointPropertiesSet: s = "EndpointPropertiesSet"; break;
            case EndpointLookup: s = "EndpointLookup"; break;
            case EndpointPropertiesGet: s = "EndpointPropertiesGet"; break;
            case EndpointPropertyFilterSet: s = "EndpointPropertyFilterSet"; break;
            case PhoneLinesSetActive: s = "PhoneLinesSetActive"; break;
            case PhoneLineStatus: s = "PhoneLineStatus"; break;
            case CallMake: s = "CallMake"; break;
            case CallOffer: s = "CallOffer"; break;
            case CallAnswer: s = "CallAnswer"; break;
            case CallHangup: s = "CallHangup"; break;
            case CallDtmf: s = "CallDtmf"; break;
            case CallProgress: s = "CallProgress"; break;
            case CallPushToTalkOn: s = "CallPushToTalkOn"; break;
            case CallPushToTalkOff: s = "CallPushToTalkOff"; break;
            case AddressBook: s = "AddressBook"; break;
            case TextMessage: s = "TextMessage"; break;

            default: s = "?"; break;
            }
            return s;
        }

        public static String toString(int opCode)
        {
            return toString(opCode, 'd');
        }

        public static String toString(int opCode, char format)
        {
            return format(getName(opCode), opCode, format);
        }
    }

    public static class WtcpErrorCodes
    {
        /**
         * OK is 0. getName returns spaced labels such as "License Max Reach" rather than the
         * constant names, so log text does not match the identifiers.
         */
        public static final int OK = 0;
        public static final int LicenseMaxReach = 6;
        public static final int InvalidUsernameOrPassword = 7;
        public static final int InvalidProfileId = 8;
        public static final int TryAgain = 19;
        public static final int TooMany = 23;
        public static final int UserHasNoProfile = 52;
        public static final int PttTooLong = 62;

        /**
         * Codes not listed above, e.g. 1 or 20, read "?" even if the server sends them.
         */
        public static String getName(int errorCode)
        {
            String s;

            switch (errorCode)
            {
            case OK: s = "OK"; break;
            case LicenseMaxReach: s = "License Max Reach"; break;
            case InvalidUsernameOrPassword: s = "Invalid Username Or Password"; break;
            case InvalidProfileId: s = "Invalid Profile Id"; break;
            case TryAgain: s = "Try Again"; break;
            case TooMany: s = "Too Many"; break;
            case UserHasNoProfile: s = "User Has No Profile"; break;
            case PttTooLong: s = "PTT Too Long"; break;

            default: s = "?"; break;
            }
            return s;
        }

        public static String toString(int errorCode)
        {
            return toString(errorCode, 'd');
        }

        public static String toString(int errorCode, char format)
        {
            return format(getName(errorCode), errorCode, format);
        }
    }

    public static class WtcpCallType
    {
        /**
         * Values 1 and 2; getName spells the second as "Phone Number", with a space.
         */
        public static final int Endpoint = 1;
        public static final int PhoneNumber = 2;

        public static String getName(int callType)
        {
            String s;

            switch (callType)
            {
            case Endpoint: s = "Endpoint"; break;
            case PhoneNumber: s = "Phone Number"; break;

            default: s = "?"; break;
            }
            return s;
        }

        public static String toString(int callType)
        {
            return toString(callType, 'd');
        }

        public static String toString(int callType, char format)
        {
            return format(getName(callType), callType, format);
        }
    }

    public static class WtcpCallProgressState
    {
        /**
         * None is a real state at 0, so toString(0) gives "None" rather than "?".
         */
        public static final int None = 0;
        public static final int Proceeding = 1;
        public static final int Ringing = 2;
        public static final int Connected = 3;

        public static String getName(int progressState)
        {
            String s;

            switch (progressState)
            {
            case None: s = "None"; break;
            case Proceeding: s = "Proceeding"; break;
            case Ringing: s = "Ringing"; break;
            case Connected: s = "Connected"; break;

            default: s = "?"; break;
            }
            return s;
        }

        public static String toString(int progressState)
        {
            return toString(progressState, 'd');
        }

        public static String toString(int progressState, char format)
        {
            return format(getName(progressState), progressState, format);
        }
    }

    public static class WtcpConfigChange
    {
        /**
         * Values 1 and 2; getName labels them "Channel Added" and "Channel Removed".
         */
        public static final int ChannelAdded = 1;
        public static final int ChannelRemoved = 2;

        public static String getName(int changeType)
        {
            String s;

            switch (changeType)
            {
            case ChannelAdded: s = "Channel Added"; break;
            case ChannelRemoved: s = "Channel Removed"; break;

            default: s = "?"; break;
            }
            return s;
        }

        public static String toString(int changeType)
        {
            return toString(changeType, 'd');
        }

        public static String toString(int changeType, char format)
        {
            return format(getName(changeType), changeType, format);
        }
    }

    /**
     * Bits of the 32-bit endpoint flags. Endpoint lookups include Visible (64) by default.
     */
    public static class WtcpEndpointFlags
    {
        /**
         * Bits 0x10, 0x20 and everything above 0x40 have no name. toString leaves them out of the
         * list, but they still appear in its hex value.
         */
        public static final int Speaking = 0x01;
        public static final int Self = 0x02;
        public static final int Point2Point = 0x04;
        public static final int Gone = 0x08;
        public static final int Visible = 0x40;

        /**
         * Each test is (flags & bit) != 0 on a long, so an unsigned 32-bit flags value read into a
         * long is tested without loss.
         */
        public static boolean isSpeaking(long flags)
        {
            return (flags & Speaking) != 0;
        }

        public static boolean isVisible(long flags)
        {
            return (flags & Visible) != 0;
        }

        public static boolean isSelf(long flags)
        {
            return (flags & Self) != 0;
        }

        public static boolean isPoint2Point(long flags)
        {
            return (flags & Point2Point) != 0;
        }

        public static boolean isGone(long flags)
        {
            return (flags & Gone) != 0;
        }

        public static String toString(long flags)
        {
            StringBuffer sb = new StringBuffer();

            // Masking to the low 32 bits keeps a value that was sign-extended from a negative int
            // from printing extra high digits. Known bits are listed in this order, Speaking,
            // Visible, Self, Point2Point, Gone, which is not bit order; e.g. flags 0x41 list
            // (Speaking,Visible).
            sb.append("0x").append(WtcString.toHexString(flags & 0xFFFFFFFFL, 8)).append('(');
            if (isSpeaking(flags)) sb.append("Speaking,");
            if (isVisible(flags)) sb.append("Visible,");
            if (isSelf(flags)) sb.append("Self,");
            if (isPoint2Point(flags)) sb.append("Point2Point,");
            if (isGone(flags)) sb.append("Gone,");
            // Drops the trailing comma. With no known bit set, the last char is '(' and nothing is
            // removed, so the result ends "()".
            if (sb.charAt(sb.length() - 1) == ',') sb.setLength(sb.length() - 1);
            sb.append(')');
            return sb.toString();
        }
    }
}
