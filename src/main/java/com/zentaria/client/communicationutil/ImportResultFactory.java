package com.zentaria.client.communicationutil;

import com.zentaria.util.classes.EquationImage;

public interface ImportResultFactory {
	/**
	 * Creates a new import result object.
	 * 
	 * @param pName					The embedded file name
	 * @param dateLastModified		The date when the file was last modified
	 * @param nVert					The number of vertices
	 * @param nTri					The number of surface triangles
	 * @return						The result object
	 */
     EquationImage createResult(String pName, String dateLastModified, int nVert, int nTri);
}
