/*
 * Defines the checked exceptions the stack reports failures with: a base class that holds an
 * optional inner throwable, and nested subclasses for remote disconnects, session close, empty
 * user profiles, received-message faults, request timeouts, thread failures, proxy connect and
 * locate failures, and security setup failures. Group bases for message receive, thread, proxy
 * locate and security failures have protected constructors, so code outside the package builds
 * them only through their subclasses. Each subclass that declares fields overrides toString to
 * print its short class name followed by bracketed field values. Op codes and message types are
 * turned into names through the protocol constants.
 */
package com.zalvidor.wave.thinclient;

import com.zalvidor.wave.thinclient.net.WtcInetSocketAddressPlatform;
import com.zalvidor.wave.thinclient.net.WtcUri;
import com.zalvidor.wave.thinclient.protocol.WtcpConstants;
import com.zalvidor.wave.thinclient.protocol.WtcpMessage;
import com.zalvidor.wave.thinclient.protocol.headers.WtcpHeader;
import com.zalvidor.wave.thinclient.protocol.types.WtcpErrorCode;
import com.zalvidor.wave.thinclient.util.WtcString;
import com.zalvidor.wave.thinclient.util.WtcThrowablePlatform;

/**
 * Exceptions raised by the Wave Thin Client <code>WtcStack</code>.
 */
public class WtcStackException extends Exception
{
	private static final long serialVersionUID = -5817927286364811188L;
	
	/**
	 * Wrapped cause, or null. It is kept only in this field and never passed to the Exception
	 * constructor, so getCause() returns null and the toString overrides below read this field
	 * instead.
	 */
	public final Throwable innerThrowable;
	
	/**
	 * Used by subclasses with nothing to wrap; it chains to the wrapping constructor with null.
	 */
	protected WtcStackException()
	{
		this(null);
	}
	
	protected WtcStackException(Throwable innerThrowable)
	{
		this.innerThrowable = innerThrowable;
	}
	
	/**
	 * Has no fields and no cause; its toString prints only the short class name.
	 */
	public static class WtcStackRemoteDisconnectException
			extends WtcStackException
	{
		private static final long serialVersionUID = -116123158739893286L;
		
		@Override
		public String toString()
		{
			return WtcString.getShortClassName(this);
		}
	}
	
	public static class WtcStackSessionCloseException
			extends WtcStackException
	{
		private static final long serialVersionUID = 9018546009310564639L;
		
		/**
		 * The class only stores and prints this flag; whoever throws the exception decides its
		 * value.
		 */
		public final boolean unsolicited;
		public final WtcpErrorCode errorCode;
		
		public WtcStackSessionCloseException(
				boolean unsolicited,
				WtcpErrorCode errorCode)
		{
			this.unsolicited = unsolicited;
			// A null code is stored as WtcpErrorCode.OK, so errorCode is never null and toString
			// never prints null for it.
			this.errorCode = (errorCode == null) ? WtcpErrorCode.OK : errorCode;
		}
		
		@Override
		public String toString()
		{
			return WtcString.getShortClassName(this) +
					" [" +
					"unsolicited=" + unsolicited +
					", errorCode=" + errorCode +
					"]";
		}
	}
	
	public static class WtcStackUserProfilesEmptyException
			extends WtcStackException
	{
		private static final long serialVersionUID = -7950612428704358476L;
		
		@Override
		public String toString()
		{
			return WtcString.getShortClassName(this);
		}
	}
	
	/**
	 * The receive-fault classes extend WtcStackMessageReceiveException, which is declared further
	 * down; Java allows this forward reference because all of them are static members of the same
	 * outer class.
	 */
	public static class WtcStackMessageReceiveResponseUnexpectedException
			extends WtcStackMessageReceiveException
	{
		private static final long serialVersionUID = 360662926229738916L;
		
		/**
		 * Stored as a raw int; toString turns it into a name with
		 * WtcpConstants.WtcpOpCode.toString, while transactionId prints as a plain number.
		 */
		public final int opCode;
		public final int transactionId;
		
		public WtcStackMessageReceiveResponseUnexpectedException(
				int opCode,
				int transactionId)
		{
			this.opCode = opCode;
			this.transactionId = transactionId;
		}
		
		@Override
		public String toString()
		{
			return WtcString.getShortClassName(this) +
					" [" +
					"opCode=" +
					WtcpConstants.WtcpOpCode.toString(opCode) +
					", transactionId=" + transactionId +
					"]";
		}
	}
	
	public static class WtcStackMessageReceiveHeaderInvalidException
			extends WtcStackMessageReceiveException
	{
		private static final long serialVersionUID = -7949453646823246973L;
		
		public final WtcpHeader header;
		
		public WtcStackMessageReceiveHeaderInvalidException(WtcpHeader header)
		{
			this.header = header;
		}
		
		@Override
		public String toString()
		{
			return WtcString.getShortClassName(this) +
					" [" +
					"header=" +
					header +
					"]";
		}
	}
	
	public static class WtcStackMessageReceiveTypeUnknownException
			extends WtcStackMessageReceiveException
	{
		private static final long serialVersionUID = -7268841278103344103L;
		
		/**
		 * Kept as the received byte; toString renders it through
		 * WtcpConstants.WtcpMessageType.toString.
		 */
		public final byte messageType;
		
		public WtcStackMessageReceiveTypeUnknownException(byte messageType)
		{
			this.messageType = messageType;
		}
		
		@Override
		public String toString()
		{
			return WtcString.getShortClassName(this) +
					" [" +
					"messageType=" +
					WtcpConstants.WtcpMessageType.toString(messageType) +
					"]";
		}
	}
	
	/**
	 * Records a length check that failed on the low side: minimumLength is the bound and
	 * actualLength is the length that was seen; neither value is validated here.
	 */
	public static class WtcStackMessageReceiveUnderflowException
			extends WtcStackMessageReceiveException
	{
		private static final long serialVersionUID = -6582578480348308616L;
		
		public final int minimumLength;
		public final int actualLength;
		
		public WtcStackMessageReceiveUnderflowException(
				int minimumLength,
				int actualLength)
		{
			this.minimumLength = minimumLength;
			this.actualLength = actualLength;
		}
		
		@Override
		public String toString()
		{
			// The StringBuffer chain gives the same text as concatenation: for example,
			// minimumLength 8 and actualLength 3 print as the class name followed by "
			// [minimumLength=8, actualLength=3]".
			return new StringBuffer().
					append(WtcString.getShortClassName(this)).
					append(" [").
					append("minimumLength=").
					append(minimumLength).
					append(", actualLength=").
					append(actualLength).
					append(']').
					toString();
		}
	}
	
	/**
	 * Mirror of the underflow case for the upper bound: maximumLength is the limit and
	 * actualLength is the size that exceeded it.
	 */
	public static class WtcStackMessageReceiveOverflowException
			extends WtcStackMessageReceiveException
	{
		private static final long serialVersionUID = -4196740541075378088L;
		
		public final int maximumLength;
		public final int actualLength;
		
		public WtcStackMessageReceiveOverflowException(
				int maximumLength,
				int actualLength)
		{
			this.maximumLength = maximumLength;
			this.actualLength = actualLength;
		}
		
		@Override
		public String toString()
		{
			return new StringBuffer().
					append(WtcString.getShortClassName(this)).
					append(" [").
					append("maximumLength=").
					append(maximumLength).
					append(", actualLength=").
					append(actualLength).
					append(']').
					toString();
		}
	}
	
	/**
	 * Common base for the five received-message faults, so a caller can catch them together; it
	 * takes no cause and keeps the inherited toString.
	 */
	public static class WtcStackMessageReceiveException
			extends WtcStackException
	{
		private static final long serialVersionUID = -6610253798267797196L;
		
		protected WtcStackMessageReceiveException()
		{
			super();
		}
	}
	
	/**
	 * Both durations are in milliseconds: expectedMs is the limit and actualMs is the time
	 * measured. The message type, op code and transaction id identify the request that timed out.
	 */
	public static class WtcStackMessageRequestResponseTimeoutException
			extends WtcStackException
	{
		private static final long serialVersionUID = -2055063305631083722L;
		
		public final long expectedMs;
		public final long actualMs;
		public final byte messageType;
		public final int opCode;
		public final int transactionId;
		
		public WtcStackMessageRequestResponseTimeoutException(
				long expectedMs,
				long actualMs,
				byte messageType,
				int opCode,
				int transactionId)
		{
			this.expectedMs = expectedMs;
			this.actualMs = actualMs;
			this.messageType = messageType;
			this.opCode = opCode;
			this.transactionId = transactionId;
		}
		
		@Override
		public String toString()
		{
			return new StringBuffer().
					append(WtcString.getShortClassName(this)).
					append(" [").
					append("expectedMs=").
					append(expectedMs).
					append(", actualMs=").
					append(actualMs).
					append(", messageType=").
					append(WtcpConstants.WtcpMessageType.toString(messageType)).
					append(", opCode=").
					append(WtcpConstants.WtcpOpCode.toString(opCode)).
					append(", transactionId=").
					append(transactionId).
					append(']').
					toString();
		}
	}
	
	/**
	 * Adds no fields or formatting; it exists as a distinct type for catch and instanceof tests
	 * and leaves everything else to WtcStackThreadException.
	 */
	public static class WtcStackThreadProcessReceivedMessagesException
			extends WtcStackThreadException
	{
		private static final long serialVersionUID = -3452870499323479648L;
		
		public WtcStackThreadProcessReceivedMessagesException(
				String source,
				WtcpMessage message,
				Throwable innerThrowable)
		{
			super(source, message, innerThrowable);
		}
	}
	
	/**
	 * Same shape as the received-messages variant and told apart from it only by its type.
	 */
	public static class WtcStackThreadSendException
			extends WtcStackThreadException
	{
		private static final long serialVersionUID = 7260979662066040144L;
		
		public WtcStackThreadSendException(
				String source,
				WtcpMessage message,
				Throwable innerThrowable)
		{
			super(source, message, innerThrowable);
		}
	}
	
	/**
	 * Base for the two thread exceptions above: source names where the failure happened, message
	 * is the protocol message involved, and the cause goes up to the base innerThrowable field.
	 */
	public static class WtcStackThreadException
			extends WtcStackException
	{
		private static final long serialVersionUID = 4892213481531605691L;
		
		public final String source;
		public final WtcpMessage message;
		
		protected WtcStackThreadException(
				String source,
				WtcpMessage message,
				Throwable innerThrowable)
		{
			super(innerThrowable);
			this.source = source;
			this.message = message;
		}
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer().
					append(WtcString.getShortClassName(this)).
					append(" [").
					append("source=").
					append(source).
					append(", message=");
			// The message is formatted according to its type: type 4 uses message.toString('a')
			// and every other type uses toString('x'). message must be non-null here, because
			// getMessageType is called on it unconditionally.
			switch (message.getMessageType())
			{
				case 4: {sb.append(message.toString('a')); break;}
				default: {sb.append(message.toString('x')); break;}
			}
			// The cause is printed twice, once through its own toString and once as a stack trace
			// string.
			sb.
					append(", innerThrowable=").
					append(innerThrowable).
					append(", stackTrace=").
					append(WtcThrowablePlatform.toStackTraceString(innerThrowable)).
					append(']')
			;
			
			return sb.toString();
		}
	}
	
	/**
	 * proxy is the address the connection attempt was aimed at; toString prints it along with the
	 * cause and the cause's stack trace.
	 */
	public static class WtcStackProxyConnectException
			extends WtcStackException
	{
		private static final long serialVersionUID = 7666409524855840032L;
		
		public final WtcInetSocketAddressPlatform proxy;
		
		public WtcStackProxyConnectException(
				WtcInetSocketAddressPlatform proxy,
				Throwable innerThrowable)
		{
			super(innerThrowable);
			this.proxy = proxy;
		}
		
		@Override
		public String toString()
		{
			return WtcString.getShortClassName(this) +
					" [" +
					"proxy=" +
					proxy +
					", innerThrowable=" +
					innerThrowable +
					", stackTrace=" +
					WtcThrowablePlatform.toStackTraceString(innerThrowable) +
					"]";
		}
	}
	
	/**
	 * Locate failure tied to a specific locator URI; it is the only subclass of
	 * WtcStackProxyLocateException in this file.
	 */
	public static class WtcStackProxyLocateLocatorException
			extends WtcStackProxyLocateException
	{
		private static final long serialVersionUID = -6208816106633309795L;
		
		public final WtcUri locator;
		
		public WtcStackProxyLocateLocatorException(
				WtcUri locator,
				Throwable innerThrowable)
		{
			super(innerThrowable);
			this.locator = locator;
		}
		
		@Override
		public String toString()
		{
			return WtcString.getShortClassName(this) +
					" [" +
					"locator=" +
					locator +
					", innerThrowable=" +
					innerThrowable +
					", stackTrace=" +
					WtcThrowablePlatform.toStackTraceString(innerThrowable) +
					"]";
		}
	}
	
	/**
	 * Group base for proxy locate failures; both of its constructors are protected and it keeps
	 * the inherited toString.
	 */
	public static class WtcStackProxyLocateException
			extends WtcStackException
	{
		private static final long serialVersionUID = -8726861258264729352L;
		
		protected WtcStackProxyLocateException()
		{
			super();
		}
		
		protected WtcStackProxyLocateException(Throwable innerThrowable)
		{
			super(innerThrowable);
		}
	}
	
	/**
	 * This class and the initialization variant differ only by type; both pass kexSize and the
	 * cause to WtcStackSecurityException.
	 */
	public static class WtcStackSecurityAgreementException
			extends WtcStackSecurityException
	{
		private static final long serialVersionUID = -3110075628675143764L;
		
		public WtcStackSecurityAgreementException(
				int kexSize,
				Throwable innerThrowable)
		{
			super(kexSize, innerThrowable);
		}
	}
	
	public static class WtcStackSecurityInitializationException
			extends WtcStackSecurityException
	{
		private static final long serialVersionUID = 5103920114279898806L;
		
		public WtcStackSecurityInitializationException(
				int kexSize,
				Throwable innerThrowable)
		{
			super(kexSize, innerThrowable);
		}
	}
	
	public static class WtcStackSecurityException
			extends WtcStackException
	{
		private static final long serialVersionUID = -7598473310715972155L;
		
		/**
		 * Passed through unchanged and printed by toString; this class places no range on it.
		 */
		public final int kexSize;
		
		protected WtcStackSecurityException(
				int kexSize,
				Throwable innerThrowable)
		{
			super(innerThrowable);
			this.kexSize = kexSize;
		}
		
		@Override
		public String toString()
		{
			return WtcString.getShortClassName(this) +
					" [" +
					"kexSize=" +
					kexSize +
					", innerThrowable=" +
					innerThrowable +
					", stackTrace=" +
					WtcThrowablePlatform.toStackTraceString(innerThrowable) +
					"]";
		}
	}
}
