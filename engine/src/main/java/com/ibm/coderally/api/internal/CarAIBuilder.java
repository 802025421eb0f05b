/*
 * Turns Java source held in a string into a running CarListener without writing to disk. Callers
 * set the source, the class name and, if needed, a class path, then call compile. compile reads
 * the package line to form the full name, compiles into an in-memory map of class bytes and keeps
 * only error diagnostics. It then loads the class through a new child loader and calls its public
 * no-argument constructor. A failed compile gives a result with no listener rather than an
 * exception.
 */
package com.ibm.coderally.api.internal;

import com.ibm.coderally.api.CarListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Compiles a player's CarListener from its source, in memory, against the given class path, and
 * loads it in a child of the given class loader.
 */
public class CarAIBuilder {

    /**
     * MULTILINE lets ^ match at the start of each line, so the first line that begins with a
     * package declaration supplies group 1, such as a.b from "package a.b;".
     */
    private static final Pattern PACKAGE = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);

    private final ClassLoader parent;
    private String source;
    private String className;
    private List<File> classpath = new ArrayList<File>();

    public CarAIBuilder(ClassLoader parent) {
        this.parent = parent;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /** The class name, or the name of its file ("MyCar.java"); the package is read from the source. */
    public void setClassName(String className) {
        // Only a trailing .java is removed, so "MyCar.java" becomes "MyCar" and "MyCar" is kept as
        // is.
        this.className = className.endsWith(".java") ? className.substring(0, className.length() - 5) : className;
    }

    public void setClasspath(List<File> classpath) {
        this.classpath = classpath;
    }

    /**
     * @throws ClassNotFoundException if the source compiles but holds no class of the name given
     * @throws IllegalArgumentException if the class is not a CarListener with a public no-argument
     *             constructor
     */
    public CompilationResult compile() throws ClassNotFoundException {
        Matcher m = PACKAGE.matcher(source);
        // With "package a.b;" and the class MyCar this gives a.b.MyCar; with no package line it is
        // just MyCar.
        String fullName = m.find() ? m.group(1) + "." + className : className;
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
        StandardJavaFileManager standard = compiler.getStandardFileManager(diagnostics, null, null);
        // The compiler fills this as it writes, with one stream for each class it emits, keyed by
        // the name it passes; the loader below reads from it.
        final Map<String, ByteArrayOutputStream> classes = new HashMap<String, ByteArrayOutputStream>();
        ForwardingJavaFileManager<StandardJavaFileManager> manager = new ForwardingJavaFileManager<StandardJavaFileManager>(
                standard) {
            @Override
            public JavaFileObject getJavaFileForOutput(Location location, final String name, JavaFileObject.Kind kind,
                    FileObject sibling) {
                // The mem URI only names the object; the bytes go to a stream stored in the map,
                // and a second write for the same name replaces the first.
                return new SimpleJavaFileObject(URI.create("mem:///" + name.replace('.', '/') + kind.extension), kind) {
                    @Override
                    public OutputStream openOutputStream() {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        classes.put(name, out);
                        return out;
                    }
                };
            }
        };
        // The path ends in the class's own name, which javac requires for a public top-level
        // class, as in a/b/MyCar.java.
        JavaFileObject file = new SimpleJavaFileObject(URI.create("string:///" + fullName.replace('.', '/') + ".java"),
                JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return source;
            }
        };
        StringBuilder path = new StringBuilder();
        for (File f : classpath) {
            // A separator follows every entry, so a.jar and b.jar give "/abs/a.jar:/abs/b.jar:" on
            // Unix.
            path.append(f.getAbsolutePath()).append(File.pathSeparator);
        }
        // With no writer given, extra compiler output goes to System.err; call returns false when
        // errors were reported.
        boolean compiled = compiler.getTask(null, manager, diagnostics, Arrays.asList("-classpath", path.toString()),
                null, Arrays.asList(file)).call();
        List<Diagnostic<? extends JavaFileObject>> errors = new ArrayList<Diagnostic<? extends JavaFileObject>>();
        for (Diagnostic<? extends JavaFileObject> d : diagnostics.getDiagnostics()) {
            // Warnings and notes are dropped here, so only errors reach the result.
            if (d.getKind() == Diagnostic.Kind.ERROR) {
                errors.add(d);
            }
        }
        if (!compiled) {
            return new CompilationResult(null, errors);
        }
        // A new loader is made for each compile; loadClass asks the parent first, so findClass is
        // reached only for names the parent cannot load.
        ClassLoader loader = new ClassLoader(parent) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                ByteArrayOutputStream bytes = classes.get(name);
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                return defineClass(name, bytes.toByteArray(), 0, bytes.size());
            }
        };
        // Throws ClassNotFoundException when no emitted class has the full name, for example when
        // className does not match the source.
        Class<?> listenerClass = loader.loadClass(fullName);
        // Checked before the cast, so a wrong type is reported as IllegalArgumentException rather
        // than ClassCastException.
        if (!CarListener.class.isAssignableFrom(listenerClass)) {
            throw new IllegalArgumentException(fullName + " is not a CarListener");
        }
        try {
            // getConstructor finds only a public constructor with no parameters; an exception
            // thrown inside that constructor also lands in the catch below, wrapped as a
            // ReflectiveOperationException.
            return new CompilationResult((CarListener) listenerClass.getConstructor().newInstance(), errors);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(fullName + " needs a public constructor without arguments", e);
        }
    }

    public static class CompilationResult {

        private final CarListener listener;
        private final List<Diagnostic<? extends JavaFileObject>> errors;

        CompilationResult(CarListener listener, List<Diagnostic<? extends JavaFileObject>> errors) {
            this.listener = listener;
            this.errors = errors;
        }

        /** Null if the source did not compile. */
        public CarListener getListener() {
            return listener;
        }

        /** The compiler's errors, with their line numbers. */
        public List<Diagnostic<? extends JavaFileObject>> getErrors() {
            return errors;
        }
    }
}
