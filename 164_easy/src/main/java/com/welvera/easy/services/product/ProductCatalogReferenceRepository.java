package com.welvera.easy.services.product;

import java.util.Set;
import java.util.TreeSet;

public class ProductCatalogReferenceRepository {

	/**
	 * contains all reference numbers, which are free to use. 
	 * Note: the {@link TreeSet} implementation is taken, as we use the method first() on it to retrieve
	 * the lowest free reference.
	 */
	private final TreeSet<Integer> freeIndexes=new TreeSet<>();
	// indexes that are already in use
	private final TreeSet<Integer> usedIndexes=new TreeSet<>();
	// name of the product, this class is used from
	private String productName;

	public ProductCatalogReferenceRepository(String name) {
		super();
		this.productName=name;
	}

	public void clear() {
		freeIndexes.clear();
		usedIndexes.clear();
	}

	public void removeIndex(Integer id) {
		// make it robust for invalid ids
		if (id==null) {
			return;
		}
		// Ids that are not in use are ignored, so a repeated removal does not add a duplicate free
		// index.
		if (usedIndexes.contains(id)) {
			// remove from cache of used indexes
			usedIndexes.remove(id);
			// add it to cache of free indexes
			freeIndexes.add(id);
		}
	}

	/**
	 * Returns the live set, so changes by callers affect this repository.
	 */
	public Set<Integer> getFreeIndexes() {
		return freeIndexes;
	}

	public Set<Integer> getUsedIndexes() {
		return usedIndexes;
	}

	/**
	 * Returns the lowest free index if any, otherwise 1 when nothing is used, otherwise one above
	 * the highest used index; e.g. used {1,2,5} with no free gives 6.
	 */
	public Integer generateNewIndex() {
		Integer result = 1;
		if (!freeIndexes.isEmpty()) {
			result = freeIndexes.first();
			freeIndexes.remove(result);
			usedIndexes.add(result);
		}
		else if(usedIndexes.isEmpty()) {
			usedIndexes.add(result);
		}
		else {
			result=usedIndexes.last()+1;
			usedIndexes.add(result);
		}

		return result ;
	}

	/**
	 * method which fills all free indexes into the free number repository. The repository is filled
	 * with all numbers below the highest used index that are not contained in {@link #getUsedIndexes()}
	 */
	public void fillFreeIndexes() {
		if (!usedIndexes.isEmpty()) {
			for (int i = 1; i < usedIndexes.last(); i++) {
				if (!usedIndexes.contains(i)) {
					freeIndexes.add(i);
				}
			}
		}

	}

	public String getProductName() {
		return productName;
	}
}
