/*
 * Carries an id plus input and output code lists for Gson or JAXB transfer, taking the codes in as
 * integers and handing them back as strings.
 */
package com.welvera.txa100.easy.channel.rest.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class ConnectionCodesListsDTO implements Serializable {

    @SerializedName("id")
    @XmlElement(name = "id")
    private String id;

    private List<String> inputscc;

    private List<String> outputscc;

    /**
     * Reads the field that is serialized under the name "id".
     */
    public String getUserFunctionId() {
        return id;
    }

    public void setUserFunctionId(String userFunctionId) {
        this.id = userFunctionId;
    }

    /**
     * Returns a copy, so callers cannot change the stored list; setInputscc must run first,
     * because copying a null list throws NullPointerException.
     */
    public List<String> getInputscc() {
        return new ArrayList<>(inputscc);
    }

    /**
     * Replaces the list rather than appending to it, so [3, 12] is stored as ["3", "12"]; a null
     * element fails on toString.
     */
    public void setInputscc(List<Integer> newInputscc) {
        inputscc = new ArrayList<>();
        for (Integer input : newInputscc) {
            inputscc.add(input.toString());
        }
    }

    public List<String> getOutputscc() {
        return new ArrayList<>(outputscc);

    }

    public void setOutputscc(List<Integer> newOutputscc) {
        outputscc = new ArrayList<>();
        for (Integer output : newOutputscc) {
            outputscc.add(output.toString());
        }
    }
}
