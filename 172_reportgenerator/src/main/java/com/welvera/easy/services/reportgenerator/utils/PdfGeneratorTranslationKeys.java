/*
 * Translation keys for the labels the PDF reports print, grouped by report section, plus message
 * patterns that join two values and a template for per-product catalog keys. Each value must match
 * a key in the translation resources exactly as written. The class only holds constants and cannot
 * be instantiated.
 */
package com.welvera.easy.services.reportgenerator.utils;

/**
 * Keys for pdf generator reports
 */
public class PdfGeneratorTranslationKeys {

	// Collections key
	public static final String PRODUCTS_TITLE_KEY = "products.label";
	public static final String PRODUCT_TITLE_KEY = "product.label";
	public static final String USE_TITLE_KEY = "use.label";
	public static final String PARAMETERS_TITLE_KEY = "parameters.label";
	public static final String DATE_MODIFICATION_KEY = "date.modification.label";
	public static final String INPUTS_TITLE_KEY = "inputs.label";
	public static final String OUTPUTS_TITLE_KEY = "outputs.label";
	public static final String LOCATION_TITLE_KEY = "location.label";
	public static final String INSTALLATION_LABEL_KEY = "installation.label";
	public static final String SERVER_VERSION_KEY = "server.version.label";
	public static final String CONTRACT_NUMBER_KEY = "contract.number.label";
	/**
	 * Unlike the dotted ".label" keys around it, this value is an upper-case code, so the
	 * translation resources must hold it under that exact name.
	 */
	public static final String COUPLER_EXISTS_KEY = "NO_CONF_WITH_USED_COUPLER";

	// Aliases
	public static final String NAME_KEY = "name.label";
	public static final String COMPANY_KEY = "company.label";
	public static final String ADDRESS_KEY = "address.label";
	public static final String MAIL_KEY = "email.label";
	public static final String PHONE_KEY = "phone.label";
	public static final String MOBILE_KEY = "mobile.label";
	public static final String CUSTOMER_KEY = "customer.label";
	public static final String DESCRIPTION_KEY = "description.label";

	// Keys connected to report files
	public static final String ADDRESSES_TITLE_KEY = "pdf.generator.addresses.label";
	public static final String DATE_PRINTING_KEY = "pdf.generator.date.printing.label";
	public static final String REPORT_FOOTER_KEY = "installation.reporting.label";
	public static final String INPUT_LIST_KEY = "channels.input.list.label";
	public static final String INPUT_DETAILS_LIST_KEY = "pdf.generator.input.details.list.label";
	public static final String INSTALLER_KEY = "pdf.generator.installer.label";
	public static final String LINKED_INPUTS_KEY = "pdf.generator.linked.inputs.label";
	public static final String LINKED_OUTPUTS_KEY = "pdf.generator.linked.ouputs.label";
	public static final String NOTES_KEY = "pdf.generator.notes.label";
	public static final String OBJECTS_TITLE_KEY = "pdf.generator.objects.label";
	public static final String OUTPUT_LIST_KEY = "channels.output.list.label";
	public static final String OUTPUT_DETAILS_LIST_KEY = "pdf.generator.output.details.list.label";
	public static final String PRODUCT_LIST_KEY = "products.list.label";
	public static final String REPORT_TITLE_KEY = "pdf.generator.title.label";

	// Patterns
	private static final String BASIC_CONCATENATION_PATTERN = "{0} - {1}";
	public static final String CHANNEL_DEFAULT_NAME_PATTERN = BASIC_CONCATENATION_PATTERN;
	public static final String PRODUCT_DEFAULT_LANDMARK_PATTERN = BASIC_CONCATENATION_PATTERN;
	public static final String PRODUCT_DEFAULT_NAME_PATTERN = BASIC_CONCATENATION_PATTERN;

	// Catalog construction
	public static final String CATALOG_PRODUCT_DESCRIPTION_ROOT = "catalog.product.productdescription.{0}";

	private PdfGeneratorTranslationKeys() {
	}
}
