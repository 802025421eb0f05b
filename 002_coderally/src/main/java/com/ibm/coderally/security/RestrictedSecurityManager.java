package com.ibm.coderally.security;

import com.fasterxml.jackson.core.JsonEncoding;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.security.Permission;

public final class RestrictedSecurityManager extends SecurityManager {
    public static final String copyrightStatement = "[Restricted Materials of IBM] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the IBM International License Agreement for non warranted IBM\nsoftware (ILA).\n\nCode Rally\n\n\u00a9 Copyright IBM Corporation 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with IBM Corp.\nFrom the ILA for non warranted IBM software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. IBM provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";
    private static final URL JACKSON_LOCATION;
    private static final URL JRE_LOCATION;
    private final File writeDir;
    private final File readDir;

    static {
        URL jrelib = null;
        URL jackson = null;
        try {
            // location of the Jackson library
            jackson = JsonEncoding.class.getProtectionDomain().getCodeSource().getLocation();

            String seperator = System.getProperty("file.separator");

            File rtJar = new File(System.getProperty("java.home") + seperator + "lib" + seperator + "rt.jar");
            if (!rtJar.exists()) {
                throw new FileNotFoundException("Couldn't locate rt.jar");
            }
            URL url = rtJar.toURI().toURL();
            // get the directory containing the jar file
            File jarDirFile = new File(url.getFile()).getParentFile();
            jrelib = jarDirFile.toURI().toURL();
        } catch (Exception e) {
            e.printStackTrace();
        }
        JACKSON_LOCATION = jackson;
        JRE_LOCATION = jrelib;
    }

    public RestrictedSecurityManager(File writeDirectory, File readDirectory) throws IOException {
        writeDir = writeDirectory.getCanonicalFile();
        readDir = readDirectory.getCanonicalFile();
    }

    @Override
    public void checkRead(String file) {
        checkRead(file, null);
    }

    @Override
    public void checkRead(String file, Object context) {
        if (getClassContext()[0].equals(this.getClass())) {
            return;
        }
        try {
            File readingFile = new File(file);
            System.out.println("Attempting to read: " + readingFile.getPath());
            System.out.println("Allowed Read Dir: " + readDir.getPath());
            System.out.println("Allowed Write Dir: " + writeDir.getPath());

            // files directly in the JRE's lib directory may be read
            if (readingFile.getParentFile() != null && JRE_LOCATION.equals(readingFile.getParentFile().toURI().toURL())) {
                return;
            }

            if (readingFile.getParent().equals(readDir.getPath())) {
                //allowed to read from /lib
                return;
            } else if (readingFile.getParent().equals(writeDir.getPath())) {
                // allowed to read from the car's data directory
                return;
            }
            if (context != null) {
                super.checkRead(file, context);
            } else {
                super.checkRead(file);
            }
        } catch (Exception e) {
            throw new SecurityException(e);
        }
    }

    @Override
    public void checkWrite(String file) {
        try {
            File writingFile = new File(file);
            System.out.println("Attempting to Write: " + writingFile.getPath());
            System.out.println("Allowed Write Dir: " + writeDir.getPath());
            if (writingFile.getParent().equals(writeDir.getPath())) {
                // allowed to write to the car's data directory
                return;
            }
            super.checkWrite(file);
        } catch (Throwable t) {
            throw new SecurityException(t);
        }
    }

    @Override
    public void checkPermission(Permission perm) {
        if (getClassContext()[0].equals(this.getClass())) {
            return;
        }
        // calls coming from the Jackson library are allowed
        if (getClassContext()[1].getProtectionDomain().getCodeSource().getLocation().equals(JACKSON_LOCATION)) {
            return;
        }

        super.checkPermission(perm);
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
        if (getClassContext()[0].equals(this.getClass())) {
            return;
        }

        // calls coming from the Jackson library are allowed
        if (getClassContext()[1].getProtectionDomain().getCodeSource().getLocation().equals(JACKSON_LOCATION)) {
            return;
        }

        super.checkPermission(perm, context);
    }

}
