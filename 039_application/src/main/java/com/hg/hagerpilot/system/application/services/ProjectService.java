/*
 * Fim functional-item contract for projects. It publishes two readable properties, the project
 * name and the import progress as a list of ProgressStep entries. It also offers two operations:
 * one creates a project from a ProjectDescriptor and returns a Long, and one imports a project
 * from a resource item UID.
 */
package com.hg.hagerpilot.system.application.services;

import com.hg.hagerpilot.system.application.objects.ProgressStep;
import com.hg.hagerpilot.system.application.objects.ProjectDescriptor;
import com.hg.osgi.fwk.utils.swagger.SwaggerUID;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.List;

/**
 * Service to manage the projects (create, import)
 *
 */
@Item
@Name("Project Service")
@Description("Service allowing to manage or get project informations.")
@Version("1.0.0")
@SwaggerUID(value = ProjectService.PROJECT_SERVICE_UID, prefixOperationId = "ProjectService")
public interface ProjectService extends FunctionalItem {
	/**
	 * The fim UID of this item, also reused as the Swagger UID in the annotation above.
	 */
	String PROJECT_SERVICE_UID = "fim:system:ProjectService";

	@Property(access = "RE")
	@Description("Determines project name.")
	String PROPERTY_PROJECT_NAME = "projectName";
	
	@Property(access = "RE")
	@Description("The import progress")
	String PROPERTY_IMPORT_PROGRESS = "importProgress";

	@Getter(PROPERTY_PROJECT_NAME)
	String getProjectName();
	
	/**
	 * The list holds one ProgressStep per import stage, and each step reports its own step and
	 * stepMax counters and its state flags.
	 */
	@Getter(PROPERTY_IMPORT_PROGRESS)
	List<ProgressStep> getImportProgress();

	@Operation
	@Description("Create new project.")
	Long create(@Description("Project's informations") ProjectDescriptor descriptor);

	/**
	 * Takes the UID of a resource item rather than project data, and returns nothing.
	 */
	@Operation
	@Description("Import project.")
	void importProject(@Description("UID from the Resource Item") String resourceUid);
}
