/*
 * Handles a GET that finds or creates a user by the user_name request parameter and answers with a
 * JSON object. The name is first passed to Util.checkInput, then checked for null or empty, and
 * only a name passing both reaches the database. There the user is looked up by name, created if
 * absent, and then re-read by id, so the reply carries the stored values. Every branch fills the
 * same map, which is serialized once at the end.
 */
package com.ibm.coderally.web.service;

import com.ibm.coderally.web.db.shared.UbiDBConnection;
import com.ibm.coderally.web.db.shared.UserDb;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/GetUser")
public class GetUser extends DatabaseServletUbi {
    public static final String copyrightStatement = "[Restricted Materials of ExampleCo] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the ExampleCo International License Agreement for non warranted ExampleCo\nsoftware (ILA).\n\nCode Rally\n\n(c) Copyright ExampleCo Corporation 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with ExampleCo Corp.\nFrom the ILA for non warranted ExampleCo software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. ExampleCo provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";
    private static final long serialVersionUID = 1L;
    
    @Override
    protected void doGet(UbiDBConnection conn, HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Lets a page served from any origin read this JSON reply.
        resp.addHeader("Access-Control-Allow-Origin", "*");
        PrintWriter out = resp.getWriter();

            // Collects every reply field; each branch below adds its own keys and the map is
            // written once at the end.
            Map<String, Object> root = new HashMap<String,Object>();

            /**************** CHECK THE USER NAME - CREATE THE USER IF NEEDED ****************/
            boolean newUser = false;
            String name = req.getParameter("user_name");
            // A rejected name yields success false plus an error_reason echoing the raw name in
            // brackets; the null/empty branch is reached only when checkInput accepts the value.
            if (!Util.checkInput(name)) {
                root.put("success", false);
                root.put("error_reason", "Invalid username - letters, numbers and underscores only: [" + name + "]");
            }
            else if (name == null || name.length() == 0) {
                // A missing or empty name gives success false with no error_reason key, so callers
                // cannot rely on that key being present on failure.
                root.put("success", false);
            }
            else {	
                // A null result means no stored user has this name, and the user is created with
                // only the name set.
                UserDb user = conn.getUserByName(name);
                if (user == null) {
                	user = new UserDb();
                	user.setName(name);
                	// The lookup by id just after this depends on createUser leaving the new id on
                	// this object.
                	conn.createUser(user);
                	// Reported as new_user so the caller can tell a first visit from a returning
                	// one.
                	newUser = true;
                }
                
                // regardless, get (refresh) the user we just put into the db from the db
                user = conn.getUserById(user.getId());

                // generate output
                root.put("success", true);
                // The name and id come from the re-read record, not from the request parameter.
                root.put("user_name", user.getName());
                root.put("new_user", newUser);
                root.put("user_id", user.getId());
            }
            out.write(Util.toJson(root));
    }
}
