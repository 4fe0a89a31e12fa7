/*
 * Same shape as the convenios wrapper, holding a list of DefaultResponse entries as servicos. The
 * given list is stored and returned as is.
 */
package br.com.vallador.model;

import java.io.Serializable;
import java.util.List;

public class ServicoResponse implements Serializable {

    private List<DefaultResponse> servicos;

    public ServicoResponse(List<DefaultResponse> servicos) {
        this.servicos = servicos;
    }

    public List<DefaultResponse> getServicos() {
        return servicos;
    }

    public void setServicos(List<DefaultResponse> servicos) {
        this.servicos = servicos;
    }
}
