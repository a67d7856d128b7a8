/*
 * Orders Ditto things by a list of RQL sort entries, where the first entry whose values differ
 * decides and a DESC entry flips the sign. For each entry the property path becomes a sort field
 * expression, getFieldValue extracts the value from each thing, and comparareJsonValues ranks the
 * two optional JSON values. Missing values sort before present ones, and values of mismatched
 * types are ranked by typeRank.
 */
package com.zalnoren.mbs.impl.services.things.rest;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.ditto.json.JsonValue;
import org.eclipse.ditto.rql.query.expression.AttributeExpression;
import org.eclipse.ditto.rql.query.expression.FeatureIdPropertyExpression;
import org.eclipse.ditto.rql.query.expression.SimpleFieldExpression;
import org.eclipse.ditto.rql.query.expression.SortFieldExpression;
import org.eclipse.ditto.rql.query.expression.ThingsFieldExpressionFactory;
import org.eclipse.ditto.things.model.Attributes;
import org.eclipse.ditto.things.model.Feature;
import org.eclipse.ditto.things.model.Features;
import org.eclipse.ditto.things.model.Thing;
import org.eclipse.ditto.thingsearch.model.SortOptionEntry;

/**
 * Sort option comparator.
 * 
 */
class SortOptionComparator implements Comparator<Thing> {

	/**
	 * Sort entries in priority order; the constructor keeps the given list reference rather than a
	 * copy.
	 */
	private List<SortOptionEntry> sortEntries;

	public SortOptionComparator(List<SortOptionEntry> entries) {
		this.sortEntries = entries;
	}

	@Override
	public int compare(Thing thing1, Thing thing2) {
		return compareBySortOptions(thing1, thing2, sortEntries);
	}

	static int compareBySortOptions(Thing thing1, Thing thing2, List<SortOptionEntry> sortEntries) {
		for (SortOptionEntry sortOptionEntry : sortEntries) {
			// The mapping lets the factory treat thingId and namespace as simple fields instead of
			// attribute or feature paths.
			Map<String, String> mongoSimpleFieldMappings = new HashMap<String, String>();
			mongoSimpleFieldMappings.put("thingId", "_id");
			mongoSimpleFieldMappings.put("namespace", "_namespace");
			SortFieldExpression sortExpression = ThingsFieldExpressionFactory.of(mongoSimpleFieldMappings)
					.sortBy(sortOptionEntry.getPropertyPath().toString());
			
			int compareResult = comparareJsonValues(
					getFieldValue(sortExpression, thing1), getFieldValue(sortExpression, thing2));
			
			// Example: with entries +attributes/a then -thingId and equal a values, the thingId
			// comparison decides, and a positive result there is negated because that entry is
			// DESC.
			if(compareResult != 0) {
				return sortOptionEntry.getOrder().equals(SortOptionEntry.SortOrder.ASC) ? compareResult : -compareResult;
			}
		}
		// A result of 0 means the things are equal on every entry, which is also the outcome for
		// an empty entry list.
		return 0;
	}

	static int comparareJsonValues(Optional<JsonValue> value1, Optional<JsonValue> value2) {
		if (!value1.isPresent()) {
			return !value2.isPresent() ? 0 : -1; // the thing with null values is considered smaller
		} else if (!value2.isPresent()) {
			return 1;
		}
		
		JsonValue json1 = value1.get();
		JsonValue json2 = value2.get();

		// compare the json values by their actual type				
		if (json1.isLong() && json2.isLong()) {			
			// Values of different JSON types order numbers before strings before other types,
			// e.g. 3 vs "a" gives -1; other types compare as equal among themselves.
			return Long.compare(json1.asLong(), json2.asLong());
		} else if (json1.isDouble() && json2.isDouble()) {			
			return Double.compare(json1.asDouble(), json2.asDouble());
		} else if (json1.isString() && json2.isString()) {
			// Strings compare by UTF-16 code unit, so "B" sorts before "a".
			return json1.asString().compareTo(json2.asString());			
		} else {			
			// The remaining pairs, such as two booleans or a number against a string, are ordered
			// only by type rank, and pairs of the same rank return 0.
			return Integer.compare(typeRank(json1), typeRank(json2));
		}	
	}

	/**
	 * Boolean, object, array and JSON null values all share the top rank.
	 */
	private static int typeRank(JsonValue json) {
		if (json.isNumber()) {
			return 0;
		}
		if (json.isString()) {
			return 1;
		}
		return 2;
	}
	
	/**
	 * Any SimpleFieldExpression yields the thing id, so sorting by namespace also sorts by id.
	 */
	static Optional<JsonValue> getFieldValue(SortFieldExpression sortExpression, Thing thing) {
		if (sortExpression instanceof SimpleFieldExpression) {			
			return Optional.of(JsonValue.of(Util.getThingId(thing)));
		} else if (sortExpression instanceof AttributeExpression) {
			AttributeExpression attributeExpression = (AttributeExpression)sortExpression;
			// A thing without attributes or without the key gives an empty value, which then sorts
			// first.
			if (!thing.getAttributes().isPresent()) {
				return Optional.empty();
			}
			return thing.getAttributes().get().getValue(attributeExpression.getKey());			
		} else if (sortExpression instanceof FeatureIdPropertyExpression) {
			FeatureIdPropertyExpression featureExpression = (FeatureIdPropertyExpression)sortExpression;
			if (!thing.getFeatures().isPresent()) {
				return Optional.empty();
			}
			// Both the features and the requested feature id must exist before the property is
			// looked up; otherwise the value is empty.
			if (!thing.getFeatures().get().getFeature(featureExpression.getFeatureId()).isPresent()) {
				return Optional.empty();
			}
			Feature feature = thing.getFeatures().get().getFeature(featureExpression.getFeatureId()).get();
			return feature.getProperty(featureExpression.getProperty());
		}
		
		// Any other expression kind yields no value, so that sort entry never separates two
		// things.
		return Optional.empty();
	}
}
