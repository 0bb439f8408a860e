/*
 * Caches the install root: a null or empty cached value is refilled from DOSIS_INSTALL_ROOT, or
 * from the default when that variable is unset.
 */
package com.lorriren.dosis.util;

public class Env implements Globals {

    static String dosis_install_root = null;

    public static String getDosisInstallRoot() {
        if ((dosis_install_root == null) || dosis_install_root.isEmpty()) {
            dosis_install_root = System.getenv("DOSIS_INSTALL_ROOT");
            if (dosis_install_root == null)
                dosis_install_root = Globals.DEFAULT_INSTALL_ROOT;
        }
        return dosis_install_root;
    }
}
