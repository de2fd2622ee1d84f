package com.calrelin.vtones;

class PathMatcher
{
    /**
     * The arguments are swapped: path is a sub-path of guess exactly when guess is a root of path.
     */
    static boolean isSubPathOf(String path, String guess)
    {
        return isRootOf(guess, path);
    }

    // An empty root matches paths without '/'; otherwise path must start with root followed by '/'
    static boolean isRootOf(String root, String path)
    {
        if (root.length() == 0 && path.length() > 0 && path.indexOf('/') == -1)
            return true;

        // Example: root "a" matches "a/b" but not "ab/c", and not "a" itself.
        if (!(path.length() > root.length() && path.startsWith(root) && path.charAt(root.length()) == '/'))
            return false;

        return true;
    }
}
