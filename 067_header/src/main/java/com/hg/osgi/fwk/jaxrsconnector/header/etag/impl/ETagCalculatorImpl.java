/*
 * Builds ETags from the last-modified value that the config-tree persistence service holds for an
 * entity, combined with the request's "language" header. Both public methods first need a
 * HasLinkedMappableEntity DTO. The request path builds an empty instance of the resource method's
 * declared return type, and the response path uses the object actually returned. From that DTO the
 * code builds an empty MappableEntity of its linked class to get the configurable and node name,
 * then asks persistence for the last-modified value. The instance repository exists only between
 * activate and deactivate, so ETags can be computed only while the component is active.
 */
package com.hg.osgi.fwk.jaxrsconnector.header.etag.impl;

import com.hg.osgi.fwk.jaxrsconnector.header.etag.ETag;
import com.hg.osgi.fwk.jaxrsconnector.header.etag.ETagCalculator;
import com.hg.osgi.fwk.jaxrsconnector.header.etag.InstanceRepository;
import com.hg.osgi.fwk.jaxrsconnector.header.utils.RestRequestResponseUtils;
import com.hg.osgi.fwk.persistence.entity.MappableEntity;
import com.hg.osgi.fwk.persistence.service.PersistenceService;
import com.hg.osgi.fwk.utils.rest.HasLinkedMappableEntity;

import java.util.Collection;
import java.util.Map;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ResourceInfo;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

@Component(immediate = true)
@Service(value = {ETagCalculator.class})
public class ETagCalculatorImpl implements ETagCalculator {


    /**
     * LANGUAGE is the key of the HTTP Header field containing the language
     */
    private static final String LANGUAGE = "language";


    // Returns null before activation and after deactivation.
    public InstanceRepository getInstanceRepository() {
        return this.instanceRepository;
    }

    /**
     * Config tree persistence service, used to read the last modified date of the entities.
     */
    /*
     * HINT this is the standard OSGi-SCR (DS) way to inject a Service
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, bind = "bind", unbind = "unbind", referenceInterface = PersistenceService.class, policy = ReferencePolicy.DYNAMIC, target = "(Persistence=ConfigTreeService)")
    PersistenceService configTreePersistenceService;

    /**
     * InstanceRepository is used to get the MappableEntity contained in the DTO
     */
    InstanceRepository instanceRepository;

    // Each activation gets a new repository, so cached empty instances do not survive a
    // reactivation.
    @Activate
    protected void activate(ComponentContext ctxt, final Map<String, Object> configs) {
        instanceRepository = new InstanceRepositoryImpl();
    }

    @Deactivate
    protected void deactivate(ComponentContext ctxt, final Map<String, Object> configs) {
        this.instanceRepository = null;
    }

    protected void bind(PersistenceService persistenceService) {
        this.configTreePersistenceService = persistenceService;
    }

    protected void unbind(PersistenceService persistenceService) {
        // This clears the field only if it still holds the unbound service, like the
        // identity-checked unbind in the filters.
        if (this.configTreePersistenceService == persistenceService) {
            this.configTreePersistenceService = null;
        }
    }


    // Uses the declared return type because no entity exists yet at request time. A null result
    // means the request filter never answers 304.
    @Override
    public String getETagInPersistenceFromRequest(ContainerRequestContext requestContext, ResourceInfo resourceInfo) {

        final boolean isCollection = RestRequestResponseUtils.isReturnTypeACollection(resourceInfo);
        final Class<?> returnType = RestRequestResponseUtils.getReturnType(resourceInfo);

        final HasLinkedMappableEntity instanceDTO = getInstanceDTO(returnType);
        if (instanceDTO == null) {
            return null;
        } else {
            String eTag = getETagOfMappableEntity(isCollection, instanceDTO, requestContext);
            return eTag;
        }
    }

    @Override
    public String getETagInPersistenceFromResponse(Object initDTO, ContainerRequestContext requestContext) {
        // A collection is represented by its first element. An empty collection is tested itself,
        // so the result is null unless that collection implements HasLinkedMappableEntity.
        final boolean isCollection = initDTO instanceof Collection;
        final Object instanceDTO;
        if (isCollection && !((Collection) initDTO).isEmpty()) {
            instanceDTO = ((Collection<?>) initDTO).iterator().next();
        } else {
            instanceDTO = initDTO;
        }

        if (!(instanceDTO instanceof HasLinkedMappableEntity)) {
            return null;
        }

        String eTag = getETagOfMappableEntity(isCollection, (HasLinkedMappableEntity) instanceDTO, requestContext);

        return eTag;
    }


    private String getETagOfMappableEntity(boolean isCollection, HasLinkedMappableEntity instanceDTO, ContainerRequestContext requestContext) {
        // A null date, returned when the entity cannot be built, is passed on to ETag as is.
        Long lastModifiedDate = getLastModifiedDate(isCollection, instanceDTO, requestContext);
        final String language = RestRequestResponseUtils.getHeaderValueFromRequest(requestContext, LANGUAGE);

        String eTag = new ETag(lastModifiedDate, language).getETag();
        return eTag;
    }

    // The id comes from the request, so the response path looks at the same node as the request
    // path.
    private Long getLastModifiedDate(boolean isCollection, HasLinkedMappableEntity instanceDTO, ContainerRequestContext requestContext) {
        // Récupération de l'id
        Long id = RestRequestResponseUtils.getId(requestContext);

        // Recréation d'un MappableEntity vide à partir de la classe fournie par le DTO : HasLinkedMappableEntity.getMappableEntityClass
        MappableEntity mappableEntity = getMappableEntityInstance(instanceDTO);
        // Covers both a linked class that is not a MappableEntity and a failed instantiation,
        // since the repository returns null on failure.
        if (mappableEntity == null) {
            // Impossible de déterminer le mappableEntity
            return null;
        }

        String configurable = mappableEntity.getConfigurable();
        String nodeName = getNodeName(isCollection, id, mappableEntity);

        // For collections nodeName is null, so the lookup is made with the configurable alone.
        Long lastModifiedDate = configTreePersistenceService.getLastModified(configurable, nodeName);
        return lastModifiedDate;
    }

    /**
     * Returns the node name of the entity to get the last modified date for
     *
     * @param isCollection
     * @param id
     * @param mappableEntity
     * @return
     */
    private String getNodeName(boolean isCollection, Long id, MappableEntity mappableEntity) {
        String nodeName = null;
        // Example: a single-item request with id 42 gives "42", a single item without an id gives
        // the entity's own node name, and a collection gives null.
        if (!isCollection) {
            if (id != null) {
                nodeName = String.valueOf(id);
            } else {
                nodeName = mappableEntity.getNodeName();
            }
        }
        return nodeName;
    }


    private MappableEntity getMappableEntityInstance(HasLinkedMappableEntity instanceDTO) {
        Class<?> mappableEntityClass = instanceDTO.getMappableEntityClass();
        // A DTO that links to a class outside MappableEntity yields no entity and so no date.
        if (!MappableEntity.class.isAssignableFrom(mappableEntityClass)) {
            return null;
        }

        // The repository returns one shared cached instance per class, which is only read here.
        MappableEntity mappableEntity = (MappableEntity) instanceRepository.getEmptyInstance(mappableEntityClass);
        return mappableEntity;
    }

    private HasLinkedMappableEntity getInstanceDTO(final Class<?> returnType) {
        // Checked before instantiating so that unrelated return types such as String or Response
        // are never created.
        if (!HasLinkedMappableEntity.class.isAssignableFrom(returnType)) {
            return null;
        }

        // The empty DTO is only asked for getMappableEntityClass; its other state is not used.
        HasLinkedMappableEntity instance = (HasLinkedMappableEntity) instanceRepository.getEmptyInstance(returnType);
        return instance;
    }

}
