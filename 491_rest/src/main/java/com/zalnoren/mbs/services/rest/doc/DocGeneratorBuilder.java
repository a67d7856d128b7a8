/*
 * Assembles a Swagger 1.2 API declaration as one org.json object through a fluent chain. The outer
 * builder holds the document, and the inner builders for authorizations, APIs, operations, models
 * and properties each create their JSON fragment and attach it to its parent as soon as they are
 * constructed. Each end() only returns the parent builder, so a chain may stop early without
 * losing what it already wrote. The outer end() returns the live document, not a copy, so later
 * builder calls still change it.
 */
package com.zalnoren.mbs.services.rest.doc;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Utility class for constructing the service API documentation using fluent
 * interface.
 */
public class DocGeneratorBuilder
{
    /**
     * Shared by every inner builder through the enclosing instance; all fragments end up under
     * this one object.
     */
    final JSONObject doc = new JSONObject ();

	/**
	 * Construct the builder.
	 */
	public DocGeneratorBuilder (String basePath)
	{
		// The spec version is fixed; basePath is stored as given, and org.json drops the key when
		// the value is null.
		this.doc.put ("swaggerVersion", "1.2");
		this.doc.put ("basePath", basePath);		
	}

	public DocGeneratorBuilder apiVersion (String apiVersion)
	{
		this.doc.put ("apiVersion", apiVersion);
		return this;
	}

	public DocGeneratorBuilder resourcePath (String resourcePath)
	{
		this.doc.put ("resourcePath", resourcePath);
		return this;
	}

	public DocGeneratorBuilder produces (String mimeType)
	{
		// append turns the key into an array on first use and adds to it afterwards, so repeated
		// calls list several MIME types; it fails if the key already holds a non-array value.
		this.doc.append ("produces", mimeType);
		return this;
	}

	public DocGeneratorBuilder consumes (String mimeType)
	{
		this.doc.append ("consumes", mimeType);
		return this;
	}

	public AuthorizationBuilder authorization (String name, String type, String passAs, String keyName)
	{
		return new AuthorizationBuilder (name, type, passAs, keyName);
	}
	
	public APIBuilder api (String path, String description)
	{
		return new APIBuilder (path, description);
	}

	public ModelBuilder model (String id)
	{
		return new ModelBuilder (id);
	}

	public JSONObject end ()
	{
		return this.doc;
	}

	/**
	 * A null type, passAs or paramType is never contained in these lists, so it is rejected like
	 * any unknown value.
	 */
	final static List<String> ALLOWED_AUTH_TYPES
            = Arrays.asList ("basicAuth", "apiKey", "oauth2");
    final static List<String> ALLOWED_AUTH_PASSAS
            = Arrays.asList ("header", "query");
    final static List<String> ALLOWED_PARAM_TYPES
            = Arrays.asList ("path", "query", "body", "header", "form");

	/**
	 * Returns the nested object under key, creating and attaching an empty one on first use; a key
	 * that already holds a non-object value makes getJSONObject throw.
	 */
	static JSONObject getOrCreate (JSONObject doc, String key)
	{
		JSONObject x;
		if (doc.has (key))
		{
			x = doc.getJSONObject (key);
		}
		else
		{
			x = new JSONObject ();
			doc.put (key, x);
		}
		return x;
	}

	public final class AuthorizationBuilder
	{
		final JSONObject json;

		AuthorizationBuilder (String name, String type, String passAs, String keyName)
		{
			if (null == name)
			{
				throw new IllegalArgumentException ("Name cannot be null");
			}
			if (null == keyName)
			{
				throw new IllegalArgumentException ("Key Name cannot be null");
			}
			if (! DocGeneratorBuilder.ALLOWED_AUTH_TYPES.contains (type))
			{
				throw new IllegalArgumentException ("Invalid type '" + type + "'. Must be one of " + DocGeneratorBuilder.ALLOWED_AUTH_TYPES);
			}
			if (! DocGeneratorBuilder.ALLOWED_AUTH_PASSAS.contains (passAs))
			{
				throw new IllegalArgumentException ("Invalid passAs attribute '" + passAs + "'. Must be one of " + DocGeneratorBuilder.ALLOWED_AUTH_PASSAS);
			}
			this.json = new JSONObject ();
			this.json.put ("type", type);
			this.json.put ("passAs", passAs);
			this.json.put ("keyName", keyName);
			// Registered by name, so a second authorization with the same name replaces the first.
			getOrCreate (doc, "authorizations").put (name, json);
		}

		public AuthorizationBuilder scope (String scope, String description)
		{
			JSONObject x = new JSONObject ();
			x.put ("scope", scope);
			if (description != null)
			{
				x.put ("description", description);
			}
			// Scopes accumulate in call order in a scopes array; a null description leaves that
			// key out.
			this.json.append ("scopes", x);
			return this;
		}

		public DocGeneratorBuilder end ()
		{
			return DocGeneratorBuilder.this;
		}
	}
			
	public class APIBuilder 
	{
		final JSONObject json;

		APIBuilder (String path, String description)
		{
			if (null == path)
			{
				throw new IllegalArgumentException ("path cannot be null");
			}
			this.json = new JSONObject ();
			this.json.put ("path", path);
			this.json.put ("description", description);
			// Appended rather than keyed, so two calls with the same path yield two separate
			// entries; a null description is not stored.
			doc.append ("apis", json);
		}

		public OperationBuilder operation (String method, String nickname)
		{
			return new OperationBuilder (this, method, nickname);
		}

		public DocGeneratorBuilder end ()
		{
			return DocGeneratorBuilder.this;
		}
	}

	/**
	 * Typed with APIBuilder as parent, so the inherited end() leads back to the API, not to the
	 * document.
	 */
	public class OperationBuilder extends DataTypeFieldsBuilder<APIBuilder, OperationBuilder>
	{
		OperationBuilder (APIBuilder apiObject, String method, String nickname)
		{
			super (apiObject);

			if (null == method)
			{
				throw new IllegalArgumentException ("method cannot be null");
			}
			if (null == nickname)
			{
				throw new IllegalArgumentException ("nickname cannot be null");
			}
			this.json.put ("method", method);
			this.json.put ("nickname", nickname);
			// Attached only after both checks pass, so a rejected operation leaves the API
			// untouched.
			apiObject.json.append ("operations", this.json);
		}

		public OperationBuilder summary (String summary)
		{
			this.json.put ("summary", summary);
			return this;
		}

		public OperationBuilder notes (String notes)
		{
			this.json.put ("notes", notes);
			return this;
		}

		public OperationBuilder deprecated (boolean deprecated)
		{
			// Written as the strings true or false rather than as a JSON boolean.
			this.json.put ("deprecated", deprecated ? "true" : "false");
			return this;
		}

		public OperationBuilder responseMessage (int code, String message, String responseModel)
		{
			if (null == message)
			{
				throw new IllegalArgumentException ("message cannot be null");
			}
			JSONObject x = new JSONObject ();
			x.put ("code", code);
			x.put ("message", message);
			// A null responseModel is dropped by put, leaving only code and message.
			x.put ("responseModel", responseModel);
			this.json.append ("responseMessages", x);
			return this;
		}

		public OperationBuilder parameter (String paramType, String name)
		{
			// Shorthand with no description, not required and single-valued; for example
			// parameter("path", "id") gives paramType path, name id, required true and
			// allowMultiple false.
			return parameter (paramType, name, null, false, false);
		}

		public OperationBuilder parameter (String paramType, String name, String description, boolean required, boolean allowMultiple)
		{
			if (! DocGeneratorBuilder.ALLOWED_PARAM_TYPES.contains (paramType))
			{
				throw new IllegalArgumentException ("Invalid paramType attribute '" + paramType + "'. Must be one of " + DocGeneratorBuilder.ALLOWED_PARAM_TYPES);
			}
			JSONObject x = new JSONObject ();
			x.put ("paramType", paramType);
			x.put ("name", name);
			x.put ("description", description);
			if ("path".equals (paramType))
			{
				// path parameters must be always required !
				required = true;
			}
			// Only a true flag is written; an optional parameter simply has no required key.
			if (required)
			{
				x.put ("required", required);
			}
			// allowMultiple is written only for query, header and path parameters, never for body
			// or form.
			if ("query".equals (paramType) || "header".equals (paramType) || "path".equals (paramType))
			{
				x.put ("allowMultiple", allowMultiple);
			}
			this.json.append ("parameters", x);
			return this;
		}

		public OperationBuilder produces (String mimeType)
		{
			this.json.append ("produces", mimeType);
			return this;
		}

		public OperationBuilder consumes (String mimeType)
		{
			this.json.append ("consumes", mimeType);
			return this;
		}
	}

	public class ModelBuilder 
	{
		final JSONObject json;

		ModelBuilder (String id)
		{
			if (null == id)
			{
				throw new IllegalArgumentException ("id cannot be null");
			}
			this.json = new JSONObject ();
			this.json.put ("id", id);
			// Keyed by id under models, so reusing an id replaces the earlier model.
			DocGeneratorBuilder.getOrCreate (doc, "models").put (id, this.json);
		}

		public ModelBuilder description (String description)
		{
			this.json.put ("description", description);
			return this;
		}

		public ModelBuilder discriminator (String discriminator)
		{
			this.json.put ("discriminator", discriminator);
			return this;
		}

		public ModelBuilder subType (String subType)
		{
			this.json.append ("subTypes", subType);
			return this;
		}

		public ModelBuilder required (String required)
		{
			this.json.append ("required", required);
			return this;
		}

		/**
		 * The property's JSON is stored under its name at once and is the same object the returned
		 * builder keeps editing, so later calls on it still show up in the model.
		 */
		public PropertyBuilder property (String name, String type, String ref)
		{
			PropertyBuilder ret = new PropertyBuilder (this, type, ref);
			JSONObject properties = DocGeneratorBuilder.getOrCreate (this.json, "properties");
			properties.put (name, ret.json);
			return ret;
		}

		public DocGeneratorBuilder end ()
		{
			return DocGeneratorBuilder.this;
		}
	}

	public class PropertyBuilder extends DataTypeFieldsBuilder<ModelBuilder, PropertyBuilder>
	{
		/**
		 * Passing both type and ref makes ref throw IllegalStateException, since type is set
		 * first; passing neither leaves the type unset, so enumItem, minimum, maximum and item
		 * will reject calls.
		 */
		PropertyBuilder (ModelBuilder modelObject, String type, String ref)
		{
			super (modelObject);
			// type and ref exclude each other, so only the given one is set
			if (type != null)
			{
				this.type (type);
			}
			if (ref != null)
			{
				this.ref (ref);
			}
		}

		public PropertyBuilder description (String description)
		{
			this.json.put ("description",description);
			return this;
		}

	}

	/**
	 * Shared base for fields that describe a data type: T is the builder that end() returns to and
	 * S is the concrete subclass, so each setter returns the caller's own builder type for
	 * chaining.
	 */
	public class DataTypeFieldsBuilder<T, S>
	{
		final JSONObject json;
		final T t;
		final S s;

		String type;
		String ref;

		DataTypeFieldsBuilder (T t)
		{
			this.json = new JSONObject ();
			this.t = t;
			// Unchecked cast that holds as long as each subclass passes itself as S, as
			// OperationBuilder and PropertyBuilder do.
			this.s = (S)this;
		}

		public T end ()
		{
			return this.t;
		}

		public S type (String pType)
		{
			// Calling type again replaces the earlier type, and the checks in the methods below
			// depend on the last one set.
			if (this.ref != null)
			{
				throw new IllegalStateException ("Ref is already set");
			}
			this.type = pType;
			this.json.put ("type", pType);
			return this.s;
		}

		public S ref (String pRef)
		{
			if (this.type != null)
			{
				throw new IllegalStateException ("type is already set");
			}
			this.ref = pRef;
			this.json.put ("$ref", pRef);
			return this.s;
		}

		public S format (String format)
		{
			this.json.put ("format", format);
			return this.s;
		}

		public S defaultValue (Object defaultValue)
		{
			this.json.put ("defaultValue", defaultValue);
			return this.s;
		}

		/**
		 * Requires type("string") beforehand; values append to the enum array in call order.
		 */
		public S enumItem (String enumValue)
		{
			if (! "string".equals (this.type))
			{
				throw new IllegalArgumentException ("enum cannot be used on non-string type");
			}
			this.json.append ("enum", enumValue);
			return this.s;
		}

		public S minimum (Number minimum)
		{
			if (! ("number".equals (this.type) || "integer".equals (this.type)))
			{
				throw new IllegalArgumentException ("minimum cannot be used on other than number or integer type");
			}

			// Stored as its string form, e.g. minimum(5) writes "5"; a null argument fails on
			// toString.
			this.json.put ("minimum", minimum.toString ());
			return this.s;
		}

		public S maximum (Number maximum)
		{
			if (! ("number".equals (this.type) || "integer".equals (this.type)))
			{
				throw new IllegalArgumentException ("maximum cannot be used on other than number or integer type");
			}

			this.json.put ("maximum", maximum.toString ());
			return this.s;
		}

		public S item (String itemType, String itemRef)
		{
			if (! "array".equals (this.type))
			{
				throw new IllegalArgumentException ("items cannot be used on non-array properties");
			}

			JSONObject x = new JSONObject ();
			// If both are given, itemType wins and itemRef is ignored; a second call replaces the
			// earlier items object.
			if (itemType != null)
			{
				x.put ("type", itemType);
			}
			else if (itemRef != null)
			{
				x.put ("$ref", itemRef);
			}
			else
			{
				throw new IllegalArgumentException ("Either type or ref must be set");
			}
			this.json.put ("items", x);
			return this.s;
		}
	}
}
