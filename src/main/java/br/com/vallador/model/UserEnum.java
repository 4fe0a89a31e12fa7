/*
 * Maps each user kind to a one-letter key and a display label, with linear lookups in both
 * directions that return null when nothing matches.
 */
package br.com.vallador.model;

public enum UserEnum {

    PACIENTE("A","Paciente"),
    MEDICO("M","M\u00e9dico"),
    PROCEDENCIA("P","Proced\u00eancia");

    private String key;
    private String value;

    UserEnum(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    /**
     * Uses equals on each constant's key, so a null, unknown or lowercase key such as "a" returns
     * null instead of throwing.
     */
    public static UserEnum getFromKey(String key) {
        for(UserEnum i : UserEnum.values()) {
            if(i.getKey().equals(key))
                return i;
        }
        return null;
    }

    /**
     * The match is exact, accents and case included: "Médico" finds MEDICO, while "Medico" gives
     * null.
     */
    public static UserEnum getFromValue(String value) {
        for(UserEnum i : UserEnum.values()) {
            if(i.getValue().equals(value))
                return i;
        }
        return null;
    }

}
