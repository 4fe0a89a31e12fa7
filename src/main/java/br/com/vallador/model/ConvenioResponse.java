/*
 * Holds a list of DefaultResponse entries named convenios and can be serialized as a whole. The
 * constructor and setter keep the given list itself, without a copy.
 */
package br.com.vallador.model;

import java.io.Serializable;
import java.util.List;

public class ConvenioResponse implements Serializable {

    private List<DefaultResponse> convenios;

    public ConvenioResponse(List<DefaultResponse> convenios) {
        this.convenios = convenios;
    }

    public List<DefaultResponse> getConvenios() {
        return convenios;
    }

    public void setConvenios(List<DefaultResponse> convenios) {
        this.convenios = convenios;
    }
}
