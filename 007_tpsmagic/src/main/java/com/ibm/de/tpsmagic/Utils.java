/*
 * Frees Domino objects through recycle while ignoring NotesException; the collection overload
 * hands each element to the single-object version.
 */
package com.ibm.de.tpsmagic;

import java.util.Collection;

import lotus.domino.Base;
import lotus.domino.NotesException;

public class Utils {

	public static void shred(Base moriturus) {
		if (null != moriturus) {
			try {
				moriturus.recycle();
			} catch (NotesException e) {
				// do nothing
			}
			moriturus = null;
		}
	}
	
	public static void shred(final Collection<Base> morituri) {
		if (null != morituri) {
			// Null elements are skipped by that version's null check.
			morituri.forEach(moriturus -> shred(moriturus));
		}
	}
}
