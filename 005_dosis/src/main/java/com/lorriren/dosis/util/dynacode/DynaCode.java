package com.lorriren.dosis.util.dynacode;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.apache.log4j.Logger;

/**
 * Compiles a class from Java source at run time and hands out a proxy for it. The source
 * <srcDir>/<package path>/<Name>.java is compiled against the running classpath into
 * ${java.io.tmpdir}/dynacode/<canonical srcDir with : / \ as _>/, loaded in its own class loader,
 * and compiled and loaded again when the source file changes.
 */
public class DynaCode {

    static Logger log = Logger.getLogger(DynaCode.class.getName());
    private List<File> sourceDirs = new ArrayList<File>();

    public void addSourceDir(File srcDir) {
        sourceDirs.add(srcDir);
    }

    /**
     * Returns a proxy implementing iface, or null when the class is not found or does not compile.
     */
    public Object newProxyInstance(Class iface, String className) {
        final Source src = findSource(className);
        if (src == null) {
            log.error("No source for " + className + " in " + sourceDirs);
            return null;
        }
        // The source is compiled before a proxy is built, so a class that does not compile yields
        // null instead of a proxy.
        if (src.load() == null) {
            return null;
        }
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class[] { iface }, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                // Each call rechecks the source's timestamp. After an edit, the next call goes to
                // a freshly created instance, and the old instance's state is lost.
                Object target = src.load();
                if (target == null) {
                    throw new IllegalStateException("Parser source " + src.file + " does not compile.");
                }
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException ex) {
                    // Unwrapping lets callers see the target method's own exception.
                    throw ex.getCause();
                }
            }
        });
    }

    private Source findSource(String className) {
        // The first directory in the order they were added wins.
        for (File dir : sourceDirs) {
            // For example, a.b.Parser maps to <dir>/a/b/Parser.java.
            File f = new File(dir, className.replace('.', File.separatorChar) + ".java");
            if (f.isFile()) {
                return new Source(dir, f, className);
            }
        }
        return null;
    }

    private static class Source {
        File dir, file, binDir;
        String className;
        /**
         * lastModified is never -1, so the first load always compiles.
         */
        long compiled = -1;
        Object instance;

        Source(File dir, File file, String className) {
            this.dir = dir;
            this.file = file;
            this.className = className;
            String subdir = dir.getAbsolutePath();
            try {
                // The canonical path lets different spellings of one directory share an output
                // folder. On failure the absolute path is kept.
                subdir = dir.getCanonicalFile().getAbsolutePath();
            } catch (java.io.IOException ex) { }
            // For example, /opt/src becomes dynacode/_opt_src, and C:\src becomes dynacode/C__src.
            binDir = new File(System.getProperty("java.io.tmpdir"),
                    "dynacode/" + subdir.replace(':', '_').replace('/', '_').replace('\\', '_'));
        }

        /** The current instance, compiled and created anew when the source changed; null if it does not compile. */
        synchronized Object load() {
            if (file.lastModified() == compiled) {
                return instance;
            }
            // The timestamp is recorded before compiling, so a failing source is not recompiled on
            // every call. Until the file changes again, load returns null.
            compiled = file.lastModified();
            instance = null;
            binDir.mkdirs();
            // This is null on a runtime without a compiler, which is logged as a failed compile.
            JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
            // -sourcepath lets the class use other sources in the same directory.
            List<String> opts = Arrays.asList("-d", binDir.getPath(), "-cp", System.getProperty("java.class.path"),
                    "-sourcepath", dir.getPath(), "-nowarn", file.getPath());
            java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
            if (javac == null || javac.run(null, null, err, opts.toArray(new String[0])) != 0) {
                log.error("Compiling " + file + " failed: " + err);
                return null;
            }
            try {
                // A new loader per compile lets the changed class replace the old one.
                // Parent-first delegation means a class also on the application classpath loads
                // from there.
                ClassLoader loader = new URLClassLoader(new URL[] { binDir.toURI().toURL() },
                        DynaCode.class.getClassLoader());
                // The class needs an accessible no-argument constructor.
                instance = loader.loadClass(className).getDeclaredConstructor().newInstance();
                log.info("Loaded " + className + " from " + file);
            } catch (Exception ex) {
                log.error("Could not load " + className, ex);
            }
            return instance;
        }
    }
}
