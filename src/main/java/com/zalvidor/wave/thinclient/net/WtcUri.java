package com.zalvidor.wave.thinclient.net;

import android.net.Uri;

/**
 * Immutable URI reference, backed by android.net.Uri. Build changed copies with buildUpon().
 */
public class WtcUri
{
    protected final Uri uri;

    protected WtcUri(Uri uri)
    {
        this.uri = uri;
    }

    public String getScheme()
    {
        return uri.getScheme();
    }

    public String getHost()
    {
        return uri.getHost();
    }

    /**
     * @return the port, or -1 when the URI names none
     */
    public int getPort()
    {
        return uri.getPort();
    }

    /**
     * @return the decoded path, "" when the URI has an authority but no path
     */
    public String getPath()
    {
        return uri.getPath();
    }

    /**
     * @return the encoded query (without '?'), or null
     */
    public String getQuery()
    {
        return uri.getEncodedQuery();
    }

    /**
     * @return the first decoded value of the query parameter key, or null when absent
     */
    public String getQueryParameter(String key)
    {
        return uri.getQueryParameter(key);
    }

    public Builder buildUpon()
    {
        return new Builder(uri.buildUpon());
    }

    @Override
    public String toString()
    {
        return uri.toString();
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj != null && (obj instanceof WtcUri) && uri.equals(((WtcUri) obj).uri);
    }

    @Override
    public int hashCode()
    {
        return uri.hashCode();
    }

    /**
     * "[uri1, uri2]" with each entry quoted, or "null".
     */
    public static String toString(WtcUri[] uris)
    {
        if (uris == null)
        {
            return "null";
        }
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < uris.length; i++)
        {
            if (i > 0)
            {
                sb.append(", ");
            }
            sb.append(uris[i] == null ? "null" : "\"" + uris[i] + "\"");
        }
        return sb.append(']').toString();
    }

    public static class Builder
    {
        private final Uri.Builder builder;

        protected Builder(Uri.Builder builder)
        {
            this.builder = builder;
        }

        /**
         * Replaces the path; on a URI with a host a relative path is made absolute ("a/b" gives "/a/b").
         */
        public Builder path(String path)
        {
            builder.path(path);
            return this;
        }

        /**
         * Adds key=value to the query, encoding both.
         */
        public Builder appendQueryParameter(String key, String value)
        {
            builder.appendQueryParameter(key, value);
            return this;
        }

        public WtcUri build()
        {
            return new WtcUri(builder.build());
        }
    }
}
