/*
 * Orders content items by title or by first author, ascending unless setDirection(false) reverses
 * the order. With no attribute set, title is used. setComparisonAttribute can change the attribute
 * after construction.
 */
package com.norleno.catalistdigital.model;

import java.util.Comparator;

public class CatalistContentComparator implements Comparator<CatalistContent> {

	private boolean ascending;
	private CharSequence comparisonAttribute;
	
	public CatalistContentComparator(final CharSequence comparisonAttribute) {
		super();
		this.comparisonAttribute = comparisonAttribute;
		this.ascending = true;
	}
	
	public CatalistContentComparator () {
		this.ascending = true;
	}
	
	@Override
	public int compare(final CatalistContent firstItem, final CatalistContent secondItem) {
		
		String firstCompareAttribute = null;
		String secondCompareAttribute = null;
		if (this.comparisonAttribute != null) {
			// Matching is exact and case-sensitive against "Title" and "Author"; any other
			// attribute leaves both keys null.
			if (this.comparisonAttribute.equals("Title")) {
				firstCompareAttribute = firstItem.title;
				secondCompareAttribute = secondItem.title;
			} else if (this.comparisonAttribute.equals("Author")) {
				// Only the first author counts, so each item's author list must hold at least one
				// entry.
				firstCompareAttribute = firstItem.author.get(0);
				secondCompareAttribute = secondItem.author.get(0);
			}
		} else {
			firstCompareAttribute = firstItem.title;
			secondCompareAttribute = secondItem.title;
		}
		
		if (this.ascending) {
			return firstCompareAttribute.compareTo(secondCompareAttribute);
		} else {
			// Descending order swaps the operands rather than negating the result.
			return secondCompareAttribute.compareTo(firstCompareAttribute);
		}
	}
	
	public void setComparisonAttribute(final CharSequence attribute) {
		this.comparisonAttribute = attribute;
	}
	
	public void setDirection(final boolean ascending) {
		this.ascending = ascending;
	}

}
