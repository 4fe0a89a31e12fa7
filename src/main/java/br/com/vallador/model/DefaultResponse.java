package br.com.vallador.model;

import java.io.Serializable;

/**
 * One entry of the public lists (convênios, serviços, locais): an id and the name shown in the
 * list.
 */
public class DefaultResponse implements Serializable {

    private int id;
    private String nome;

    public String getNome() {
        return nome;
    }
}
