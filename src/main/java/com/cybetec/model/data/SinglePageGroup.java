/*
 * One group id with its portrait and landscape page, used by SinglePage.
 */
package com.cybetec.model.data;

class SinglePageGroup {

	public int id;
	Page landscape;
	Page portrait;
}
