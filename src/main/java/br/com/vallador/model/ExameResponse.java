package br.com.vallador.model;

import java.util.List;

/**
 * Wraps the page of exams held under exames.
 */
public class ExameResponse {

    private List<Exame> exames;

    public List<Exame> getExames() {
        return exames;
    }

    /**
     * dataLiberacao is yyyy-MM-ddTHH:mm:ss, or null while the exam is still in progress.
     */
    public static class Exame {

        private int id;
        private String numero;
        private String nomePaciente;
        private String medicoRequisitante;
        private String dataLiberacao;

        public int getId() {
            return id;
        }

        public String getNumero() {
            return numero;
        }

        public String getNomePaciente() {
            return nomePaciente;
        }

        public String getMedicoRequisitante() {
            return medicoRequisitante;
        }

        public String getDataLiberacao() {
            return dataLiberacao;
        }
    }
}
