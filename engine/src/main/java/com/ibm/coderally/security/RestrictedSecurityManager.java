/*
 * Confines file reads and writes by code outside the engine's class loader, such as car AI
 * classes, to a few directories. The constructor canonicalizes the two allowed directories and
 * installs a JVM-wide policy. That policy grants everything to classes of this class's loader and
 * defers every other class to the policy that was active before. Reads pass when the file's
 * immediate parent is the JRE lib directory, the read directory or the write directory. Writes
 * pass only inside the write directory. Anything else goes to the standard permission checks, and
 * any failure surfaces as a SecurityException.
 */
package com.ibm.coderally.security;

import java.io.File;
import java.io.IOException;
import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;

public final class RestrictedSecurityManager extends SecurityManager {
    public static final String copyrightStatement = "[Restricted Materials of IBM] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the IBM International License Agreement for non warranted IBM\nsoftware (ILA).\n\nCode Rally\n\n\u00a9 Copyright IBM Corporation 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with IBM Corp.\nFrom the ILA for non warranted IBM software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. IBM provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";
    /**
     * The lib directory under java.home, built once per class load; it stays null if building it
     * threw.
     */
    private static final File JRE_LOCATION;
    /**
     * Canonical form, so that its path string can be compared directly with a requested file's
     * parent path.
     */
    private final File writeDir;
    private final File readDir;

    static {
        File jrelib = null;
        try {
            String separator = System.getProperty("file.separator");

            // the JRE's lib directory
            jrelib = new File(System.getProperty("java.home") + separator + "lib");
        } catch (Exception e) {
            e.printStackTrace();
        }
        JRE_LOCATION = jrelib;
    }

    public RestrictedSecurityManager(File writeDirectory, File readDirectory) throws IOException {
        // Canonicalizing resolves links and relative segments and may throw IOException; the
        // requested paths checked later are compared as given.
        writeDir = writeDirectory.getCanonicalFile();
        readDir = readDirectory.getCanonicalFile();
        // classes of the engine's class loader (the engine, its libraries, the compiler) keep every right; car AI
        // classes, loaded by CarAIBuilder's class loader, keep the default ones and the reads and writes allowed here
        final ClassLoader engine = getClass().getClassLoader();
        // Captured before replacement so that the new policy can still delegate to it.
        final Policy defaults = Policy.getPolicy();
        Policy.setPolicy(new Policy() {
            @Override
            public boolean implies(ProtectionDomain domain, Permission permission) {
                // The class loaders are compared by identity, so only classes defined by exactly
                // this loader get every permission.
                return domain.getClassLoader() == engine || defaults.implies(domain, permission);
            }
        });
    }

    @Override
    public void checkRead(String file) {
        // Routes through the two-argument overload with a null context, so both overloads apply
        // the same directory rules.
        checkRead(file, null);
    }

    @Override
    public void checkRead(String file, Object context) {
        try {
            File readingFile = new File(file);
            System.out.println("Attempting to read: " + readingFile.getPath());
            System.out.println("Allowed Read Dir: " + readDir.getPath());
            System.out.println("Allowed Write Dir: " + writeDir.getPath());

            // files directly in the JRE's lib directory may be read
            if (JRE_LOCATION.equals(readingFile.getParentFile())) {
                return;
            }

            // Matching is on the immediate parent only. With readDir /x/lib, /x/lib/a.jar passes
            // but /x/lib/sub/a.jar falls through to the standard check.
            if (readDir.getPath().equals(readingFile.getParent())) {
                //allowed to read from /lib
                return;
            } else if (writeDir.getPath().equals(readingFile.getParent())) {
                // allowed to read from the car's data directory
                return;
            }
            // A null context means the caller used the one-argument form, so the matching
            // superclass overload is used.
            if (context != null) {
                super.checkRead(file, context);
            } else {
                super.checkRead(file);
            }
        } catch (Exception e) {
            // Any failure, including a SecurityException from the superclass check, is rethrown as
            // a new SecurityException with the original as its cause.
            throw new SecurityException(e);
        }
    }

    @Override
    public void checkWrite(String file) {
        try {
            File writingFile = new File(file);
            System.out.println("Attempting to Write: " + writingFile.getPath());
            System.out.println("Allowed Write Dir: " + writeDir.getPath());
            // A bare file name has a null parent, so this throws, and the catch below turns it
            // into a refusal.
            if (writingFile.getParent().equals(writeDir.getPath())) {
                // allowed to write to the car's data directory
                return;
            }
            // Writes outside the write directory must be allowed by the installed policy.
            super.checkWrite(file);
        } catch (Throwable t) {
            throw new SecurityException(t);
        }
    }

}
