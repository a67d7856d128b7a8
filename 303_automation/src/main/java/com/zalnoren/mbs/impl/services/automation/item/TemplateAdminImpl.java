/*
 * Exposes the automation rule-template registry as a permission-checked admin service and reports
 * registry changes as operation events. Declarative Services binds the TemplateRegistry and
 * FunctionalItemAdminSpi through static mandatory references, and activation then registers the
 * component with the SPI through the AbstractAdmin base. Each public query or mutation calls
 * checkFIPermission first, then delegates to the registry and wraps results in RuleTemplateInfo.
 * Registry callbacks turn each added, removed or updated template into a property map that is
 * passed to operationExecuted.
 */
package com.zalnoren.mbs.impl.services.automation.item;

import com.zalnoren.mbs.impl.services.automation.AbstractAdmin;
import com.zalnoren.mbs.impl.services.automation.LocateUtil;
import com.zalnoren.mbs.services.automation.items.RuleTemplateAdmin;
import com.zalnoren.mbs.services.automation.items.RuleTemplateInfo;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.smarthome.automation.template.RuleTemplate;
import org.eclipse.smarthome.automation.template.TemplateRegistry;
import org.eclipse.smarthome.core.common.registry.RegistryChangeListener;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

/**
 * The empty service list means the component publishes no OSGi service itself; it becomes
 * reachable only through the register call made in activate.
 */
@Component(service = {}, immediate = true, name = "RuleTemplateAdmin")
public class TemplateAdminImpl extends AbstractAdmin implements RuleTemplateAdmin,
		RegistryChangeListener<RuleTemplate> {

	
	/**
	 * The name of the object.
	 */
	public static final String NAME = "Automation Template Admin";
	
	// These interface names go to the base constructor together with the fixed identifier,
	// describing what the registered item offers.
	private static final List<String> interfaces = Arrays.asList(RuleTemplateAdmin.class.getName(),
			FunctionalItem.class.getName());
	
	private TemplateRegistry<RuleTemplate> templateRegistry;

	private FunctionalItemAdminSpi functionalItemAdminSpi;
	
	public TemplateAdminImpl() {
		super("automation:ruletemplate:admin", interfaces);
	}

	@Activate
	protected void activate(BundleContext bc) {
		// Static mandatory references are bound before activate runs, so functionalItemAdminSpi is
		// already set when it is handed to the base class here.
		super.register(bc, functionalItemAdminSpi);
	}

	@Deactivate
	protected void deactivate() {
		super.unregister();
	}

	@Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
	protected void setTemplateRegistry(TemplateRegistry<RuleTemplate> templateRegistry) {
		this.templateRegistry = templateRegistry;
		// Subscribing at bind time means added, removed and updated are called for as long as this
		// registry stays bound.
		this.templateRegistry.addRegistryChangeListener(this);
	}

	protected void unsetTemplateRegistry(TemplateRegistry<RuleTemplate> templateRegistry) {
		// The listener is removed from the stored registry before the field is cleared, so no
		// callbacks reach this instance after unbinding.
		this.templateRegistry.removeRegistryChangeListener(this);
		this.templateRegistry = null;
	}

	@Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
	protected void setFunctionalItemAdminSpi(FunctionalItemAdminSpi functionalItemAdminSpi) {
		this.functionalItemAdminSpi = functionalItemAdminSpi;
	}

	protected void unsetFunctionalItemAdminSpi(FunctionalItemAdminSpi functionalItemAdminSpi) {
		this.functionalItemAdminSpi = null;
	}

	
	public RuleTemplateInfo get(String uid, String locale) {
		checkFIPermission("get", "EXEC");
		// The locale string is turned into a Locale by LocateUtil; an unknown UID gives null from
		// the registry, and null is passed back instead of an exception.
		RuleTemplate templ = templateRegistry.get(uid, LocateUtil.buildLocale(locale));
		if (templ == null) {
			return null;
		}
		return new RuleTemplateInfo(templ);
	}
	
	public void add(@Description("The new template.") RuleTemplateInfo template) {
		checkFIPermission("add", "EXEC");
		// A null argument is rejected with IllegalArgumentException after the permission check, so
		// a caller without permission fails on the check first.
		if (template == null) {
			throw new IllegalArgumentException("The added template must not be null!");
		}
		this.templateRegistry.add((template.getTemplate() != null) ? template.getTemplate() : 
			new RuleTemplate(null, null, null, null, null, null, null, null, null));
	}

	
	public void update(@Description("The template to be updated.") RuleTemplateInfo template) {
		checkFIPermission("update", "EXEC");
		if (template == null) {
			throw new IllegalArgumentException("The updated template must not be null!");
		}
		RuleTemplate rc = ((template.getTemplate() != null) ? template.getTemplate()
				: new RuleTemplate(null, null, null, null, null, null, null, null, null));
		// The registry returns null when no template with this UID exists, and that result is
		// reported as an IllegalArgumentException naming the UID.
		if (this.templateRegistry.update(rc) == null) {
			throw new IllegalArgumentException("A template with same UID does not exist: " + rc.getUID());
		}
	}
	
	public void remove(String uid) {
		checkFIPermission("remove", "EXEC");
		if (uid == null) {
			throw new IllegalArgumentException("The UID must not be null.");
		}
		// As in update, a null result from the registry means nothing was removed, and it is
		// reported as an IllegalArgumentException.
		if (this.templateRegistry.remove(uid) == null) {
			throw new IllegalArgumentException("A template with such UID does not exist: " + uid);
		}
	}

	
	public Collection<RuleTemplateInfo> getByTags(String locale, String... tags) {
		checkFIPermission("get", "EXEC");
		// The tag varargs go to the registry unchanged, so how tags are matched is decided by the
		// registry.
		Collection<RuleTemplate> tem = templateRegistry.getByTags(LocateUtil.buildLocale(locale), tags);
		return convertRuleTemplatesToRuleTemplateInfos(tem);
	}

	
	public Collection<RuleTemplateInfo> getAll(String locale) {
		checkFIPermission("get", "EXEC");
		Collection<RuleTemplate> trc = templateRegistry.getAll(LocateUtil.buildLocale(locale));
		return convertRuleTemplatesToRuleTemplateInfos(trc);
	}
	
	/**
	 * Converts a given collection of rule templates to a collection of rule
	 * template infos.
	 * 
	 * @param templates
	 *            the collection of rule templates to be converted to the
	 *            collection of rule template infos.
	 * @return a collection with the converted rule templates to rule template
	 *         infos.
	 */
	protected Collection<RuleTemplateInfo> convertRuleTemplatesToRuleTemplateInfos(Collection<RuleTemplate> templates) {
		// Each call builds a new list whose order follows the iteration order of the registry's
		// collection.
		List<RuleTemplateInfo> l = new ArrayList<RuleTemplateInfo>();
		for (RuleTemplate template : templates) {
			l.add(new RuleTemplateInfo(template));
		}
		return l;
	}
	
	
	@Override
	protected void loadData() {
		super.loadData();
		// NAME is used only when the base loadData left name null, so a name set there takes
		// precedence.
		if (this.name == null) {
			this.name = NAME;
		}
	}
	
	@Override
	public void added(RuleTemplate element) {
		operationExecuted("add", null, getTemplateProperties(element));
	}

	@Override
	public void removed(RuleTemplate element) {
		operationExecuted("remove", null, getTemplateProperties(element));
	}

	@Override
	public void updated(RuleTemplate oldElement, RuleTemplate element) {
		// Only the new template's properties are reported; oldElement is not read.
		operationExecuted("update", null, getTemplateProperties(element));
	}
	
	// The UID key is always present, even when the UID is null, while label, tags and description
	// are added only when non-null; a template with UID "t1" and no label gives a map holding
	// template.uid plus whichever of tags and description are set.
	private static Map<String, Object> getTemplateProperties(RuleTemplate element) {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("template.uid", element.getUID());
		Object value = element.getLabel();
		if (value != null) {
			props.put("template.label", value);
		}
		value = element.getTags();
		if (value != null) {
			props.put("template.tags", value);
		}
		value = element.getDescription();
		if (value != null) {
			props.put("template.description", value);
		}
		
		return props;
	}

}
