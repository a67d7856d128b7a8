package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.channel.model.Parameter;

import java.util.List;

public class ParameterIdPredicate implements Predicate<Parameter> {
    /**
     * L'identifiant du paramètre souhaité.
     * 
     */
    private List<Long> ids;

    /**
     * Prédicat vérifiant si l'identifiant d'un paramètre correspond à l'identifiant souhaité.
     * 
     * @param ids
     *            Identifiant du paramètre souhaité.
     */
    public ParameterIdPredicate(List<Long> ids) {
        this.ids = ids;
    }

    /**
     * Matches a parameter whose id is in the list. An empty list matches nothing.
     */
    @Override
    public boolean apply(Parameter input) {
        return ids.contains(input.getId());
    }
}
