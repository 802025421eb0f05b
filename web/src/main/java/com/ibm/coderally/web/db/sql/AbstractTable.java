/*
 * Base for objects stored in a table whose first column is an integer ID primary key. The id field
 * records whether the object has a stored row, and the select, insert, update and delete methods
 * build their SQL from getTableName and getColumnNames. Subclasses supply three hooks:
 * selectedWhere reads a fetched row, insertInto builds a filled insert statement, and fillUpdate
 * binds the non-key values. insert must run before update or delete, which throw
 * IllegalStateException while id is INVALID_ITEM. Each SQLException is rethrown wrapped in a
 * RuntimeException.
 */
package com.ibm.coderally.web.db.sql;

import java.sql.SQLException;

@SuppressWarnings("javadoc")
public abstract class AbstractTable implements Table {

    public static final String copyrightStatement = "[Restricted Materials of Exampleco] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the Exampleco International License Agreement for non warranted Exampleco\nsoftware (ILA).\n\nCode Rally\n\n(c) Copyright Exampleco Corporation 2012, 2015.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with Exampleco Corp.\nFrom the ILA for non warranted Exampleco software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. Exampleco provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";

	protected static final int INVALID_ITEM = -1;    
	/**
	 * INVALID_ITEM means the object has no stored row; selectWhere and insert set a real key, and
	 * delete puts INVALID_ITEM back.
	 */
	protected int id = INVALID_ITEM;

    @Override
    public int getPrimaryKey() {
        return id;
    }


    /**
     * Called with the result set already on the matched row; column 1 is the first non-key column,
     * because the query leaves out ID.
     */
    protected abstract void selectedWhere(DBResultSet rs) throws SQLException;

    @Override
    public boolean selectWhere(DBConnectionSql conn, int itemId) {
        DBResultSet rs = null;
        try {
            StringBuilder columns = new StringBuilder();
            String[] columnNames = getColumnNames();
            //skip primary key
            for (int i = 1; i < columnNames.length; i++) {
                columns.append(columnNames[i]);
                
                if (i < (columnNames.length - 1)) {
                    columns.append(", ");
                }
            }
            
            // For columns {ID, NAME, VALUE} and itemId 5 this gives SELECT NAME, VALUE FROM
            // <table> WHERE ID = 5; the key is concatenated as an int, not bound.
            String query = "SELECT " + columns.toString() + " FROM " + getTableName() + " WHERE ID = " + itemId;
            DBPreparedStatement p = conn.prepareStatement(query);
	
			rs = p.executeQuery();
			if (rs.next()) {
				selectedWhere(rs);
                // id is set only after the subclass has read the row, so a read that throws leaves
                // the object without a key.
                id = itemId;
                rs.close();
				p.close();
				return true;
			} else {
                p.close();
                return false;
            }
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
		    // Closes the result set on every exit path, including exceptions; on success it was
		    // already closed above, and close errors are ignored.
		    if (rs != null)
    			try {
                    rs.close();
                } catch ( SQLException e ) {
                    /* ignore */
                }
		}
	}

    /**
     * Must return a statement with all insert parameters bound but not yet executed; insert
     * executes it, reads its generated keys and closes it.
     */
    protected abstract DBPreparedStatement insertInto(DBConnectionSql conn) throws SQLException;

    @Override
    public boolean insert(DBConnectionSql conn) {
        DBResultSet rs = null;
		if (id == INVALID_ITEM) {
			try {
				DBPreparedStatement p = insertInto(conn);
	
				int insertedRows = p.executeUpdate();
				// Zero affected rows means nothing was stored, so id stays INVALID_ITEM.
				if (insertedRows == 0) {
                    p.close();
                    return false;
                }
				
				rs = p.getGeneratedKeys();
				if (rs.next()) {
                    // The first column of the generated-keys row becomes the key; with no such row
                    // the insert counts as failed and id is not set.
                    id = rs.getInt(1);
                    p.close();
                    return true;
                } else {
                    p.close();
                    return false;
                }
			} catch (SQLException e) {
				throw new RuntimeException(e);
			} finally {
                if (rs != null)
                    try {
                        rs.close();
                    } catch (SQLException e) { /* ignore */ }
            }
		} else {
            throw new IllegalStateException("Can not insert object twice");
        }
	}

    /**
     * Must bind parameters 1 through columnNames.length - 1 in column order, because update binds
     * the ID at the next position.
     */
    protected abstract void fillUpdate(DBPreparedStatement p) throws SQLException;

    @Override
    public boolean update(DBConnectionSql conn, boolean createIfNeed) {
        // createIfNeed only matters for an object with no key; otherwise this falls to
        // update(conn), which throws for an object with no key.
        if (createIfNeed && id == INVALID_ITEM) {
            return insert(conn);
        } else { // ignore createIfNeed
            return this.update(conn);
        }
    }

    @Override
    public boolean update(DBConnectionSql conn) {
		String sql = "";
		if (id != INVALID_ITEM) {
			try {
			    StringBuilder columns = new StringBuilder(" ");
			    String[] columnNames = getColumnNames();
	            //skip primary key
                for (int i = 1; i < columnNames.length; i++) {
                    if (i == 1) {
                        columns.append("SET ");
                    }
                    columns.append(columnNames[i]).append(" = ?");
                    if (i < (columnNames.length - 1)) {
                        columns.append(", ");
                    }
			    }
				// For {ID, NAME, VALUE} this builds UPDATE <table> SET NAME = ?, VALUE = ? WHERE
				// ID = ?, so the ID goes to parameter 3, which equals columnNames.length.
				sql = "UPDATE " + getTableName() + columns.toString() + " WHERE ID = ?";
		
				DBPreparedStatement p = conn.prepareStatement(sql);
	
				fillUpdate(p);
				p.setInt(columnNames.length, id);
			
				// The affected row count is not checked, so true comes back whenever no exception
				// occurs, even if no row matched.
				p.executeUpdate();
			
                p.close();
				return true;
			} catch (SQLException e) {
				throw new RuntimeException("Error building SQL [" + sql + "]",
						e);
			}
  		} else {
            throw new IllegalStateException("Can not update object that has not been inserted");
        }
	}

    @Override
    public boolean delete(DBConnectionSql conn) {
        if (id != INVALID_ITEM) {
    		try {
    			DBPreparedStatement p = conn.prepareStatement("DELETE FROM " + getTableName() + " WHERE ID = ?");
    			p.setInt(1, id);
    			// True when a row was deleted. id is cleared only after that succeeds.
    			boolean ret = p.executeUpdate() > 0;
    			p.close();
    			// The reset happens once executeUpdate returns, even when no row matched, so the
    			// object can then be inserted again.
    			id = INVALID_ITEM;
    			return ret;
    		} catch (SQLException e) {
    			throw new RuntimeException(e);
    		}
  		} else {
            throw new IllegalStateException("Can not delete object that is not in the database");
        }
	}
}
