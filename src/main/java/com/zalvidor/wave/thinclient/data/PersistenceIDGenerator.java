package com.zalvidor.wave.thinclient.data;

/**
 * <pre>
 * Provides list item ids that are consistent across (unique to) username+server pairs.
 * </pre>
 */
public final class PersistenceIDGenerator
{
    private static final String SERVER_PREPEND_ID = "s: ";
    private static final String USER_PREPEND_ID = "u: ";
    private static final char PERSIST_ID_SEPARATOR = ' '; // also replaces slashes in the id

    /**
     * Return a unique id that allows a list item to persist its state across time
     *   
     * @param username
     * @param server
     * @return
     */
    public static String getPersistID(String username, String server)
    {
        // For user "bob" on server "a/b" this builds "u: bob s: a/b ", including the trailing
        // separator.
        String result = (USER_PREPEND_ID + username + PERSIST_ID_SEPARATOR + SERVER_PREPEND_ID + server + PERSIST_ID_SEPARATOR);
        // Slashes in either part become spaces, so servers "a/b" and "a b" give the same id.
        return result.replace('/', PERSIST_ID_SEPARATOR);
    }

    private PersistenceIDGenerator()
    {
    }
}
