/*
 * An unchecked exception that carries a reason string supplied by the caller and reports that
 * string as its message. Because it extends RuntimeException, methods that throw it do not have to
 * declare it, and callers do not have to catch it. The reason is never passed to the superclass
 * constructor, so Throwable's own detail message stays null. getMessage is overridden to return
 * the stored reason instead. Throwable's getLocalizedMessage and toString both go through
 * getMessage by default, so they show the reason as well.
 */
package com.ibm.coderally.web.service.exception;

public class InvalidCodeException extends RuntimeException {

	public static final String copyrightStatement =
			"[Restricted Materials of IBM] - Use restricted, please refer to the \"SOURCE\n"
					+ "COMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\n"
					+ "conditions in the IBM International License Agreement for non warranted IBM\n"
					+ "software (ILA).\n"
					+ "\n"
					+ "Code Rally\n"
					+ "\n"
					+ "(c) Copyright IBM Corporation 2012.\n"
					+ "\n"
					+ "U.S. Government Users Restricted Rights:  Use, duplication or disclosure"
					+ "restricted by GSA ADP Schedule Contract with IBM Corp.\n"
					+ "From the ILA for non warranted IBM software:\n"
					+ "\n"
					+ "SOURCE COMPONENTS AND SAMPLE MATERIALS\n"
					+ "\n"
					+ "The Program may include some components in source code form (\"Source\n"
					+ "Components\") and other materials identified as Sample Materials. Licensee\n"
					+ "may copy and modify Source Components and Sample Materials for internal use\n"
					+ "only provided such use is within the limits of the license rights under this\n"
					+ "Agreement, provided however that Licensee may not alter or delete any\n"
					+ "copyright information or notices contained in the Source Components or Sample\n"
					+ "Materials. IBM provides the Source Components and Sample Materials without\n"
					+ "obligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\n"
					+ "EXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\n"
					+ "NON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\n"
					+ "AND FITNESS FOR A PARTICULAR PURPOSE.\n"
					+ "\n"
					+ "PROHIBITED USES\n"
					+ "\n"
					+ "Licensee may not use or authorize others to use the Program or any part of\n"
					+ "the Program, alone or in combination with other products, in support of any\n"
					+ "of the following High Risk Activities: design, construction, control, or\n"
					+ "maintenance of nuclear facilities, mass transit systems, air traffic control\n"
					+ "systems, weapons systems, or aircraft navigation or communications, or any\n"
					+ "other activity where program failure could give rise to a material threat of\n"
					+ "death or serious personal injury.\n";
    /**
     * Fixed at 1 so that serialized instances stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Holds the only message this exception reports; it may be null if the caller passes null.
     */
    private String reason;

    /**
     * No cause is recorded, and the superclass message is left unset.
     */
    public InvalidCodeException(String reason) {
        this.reason = reason;
    }

    /**
     * Needed because the superclass detail message is never set; without this override getMessage
     * would return null.
     */
    @Override
    public String getMessage() {
        return reason;
    }
}
