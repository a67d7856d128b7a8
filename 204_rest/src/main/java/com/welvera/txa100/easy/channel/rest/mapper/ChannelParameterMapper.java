package com.welvera.txa100.easy.channel.rest.mapper;

import com.welvera.easy.channel.model.Parameter;
import com.welvera.easy.dto.ParameterChannelDTO;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ParameterCatalog;
import com.welvera.easy.services.catalog.ParameterEnumValues;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Mapper pour le parametre d'un canal
 */
public class ChannelParameterMapper {

    private CatalogService catalogService;

    /**
     * Constructor 
     * @param catalogService service du catalogue
     */
    public ChannelParameterMapper(CatalogService catalogService) {
        this.catalogService = catalogService;
    }
    
    /**
     * Permet de convertir une liste de parametres en liste de parametres json
     *
     * @param parameters
     *            l'objet metier du micro service
     * @return l'objet au format json
     */
    public List<ParameterChannelDTO> channelParameterListToChannelsParameterDTOList(List<Parameter> parameters) {
        List<ParameterChannelDTO> result = new ArrayList<>();
        // A null list is not accepted here, unlike channelsToChannelDTOs, which returns an empty
        // list.
        for (Parameter param : parameters) {
            result.add(channelParameterToChannelsParameterDTO(param));
        }
        return result;
    }

    /**
     * Permet de convertir un parametre en json
     *
     * @param parameter
     *            l'objet metier du micro service
     * @return l'objet au format json
     */
    public ParameterChannelDTO channelParameterToChannelsParameterDTO(Parameter parameter) {
        ParameterChannelDTO result = new ParameterChannelDTO();
        result.setId(String.valueOf(parameter.getId()));
        result.setParameterName(parameter.getName());

        // Look if value is a label
        String label = findParameterLabelInCatalog(parameter);
        result.setValue(label);

        return result;
    }

    /**
     * Permet d'avoir le label de la valeur du parametre en RT
     * 
     * @param parameter parameter to search
     * @return le label du parametre, la valeur brute pour une valeur hexa, ou une chaine vide si le parametre n'est pas trouve.
     */
    private String findParameterLabelInCatalog(Parameter parameter) {
        // The whole catalog is scanned for every parameter, so converting a list costs catalog
        // size times list size.
        Collection<ParameterCatalog> parameters = catalogService.getParameters();
        String result = "";
        // Find parameter in catalog txa100
        for (ParameterCatalog param : parameters) {
            // Only the first catalog entry whose name equals the parameter's name reference is
            // used; with no match the result stays "".
            if (param.getName().equals(parameter.getNameRef())) {
                String stringValue = parameter.getStringValue();
                // A null string value is treated as zero, so it matches the enum entry whose value
                // is 0 if there is one.
                BigDecimal value = BigDecimal.ZERO;
                if (stringValue != null) {
                    // A non-numeric string value makes the BigDecimal constructor throw
                    // NumberFormatException.
                    value = new BigDecimal(stringValue);
                }
                if (!CollectionUtils.isNullOrEmpty(param.getEnumValue())) {
                    result = findLabelInEnum(param.getEnumValue(), value);
                } else if (param.getHexValue() != null) {
                    // TODO Add convert for Hex value
                    result = stringValue;
                } else {
                    return "findParameterLabelInCatalog NOT IMPLEMENTED";
                }
                break;
            }
        }
        return result;

    }
    
    /**
     *  Permet de retrouver le label du catalogue dans la liste des valeurs en enum
     *  @param enumValue Valeur possible de la liste (catalogue)
     *  @param value valeur du parametre en RT
     *  @return LA valeur textuelle du label.
     */
    private String findLabelInEnum(List<ParameterEnumValues> enumValue, BigDecimal value) {
        for (ParameterEnumValues parameterEnumValue : enumValue) {
            // intValue drops any fraction, so "2.7" matches the enum value 2; an unmatched value
            // yields "".
            if (value.intValue() == parameterEnumValue.getValue()) {
                return parameterEnumValue.getLabel();
            }
        }
        return "";
    }
}
