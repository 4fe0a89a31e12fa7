package br.com.vallador.model;

/**
 * The signed-in user as the autenticar call returns it: the type key (see UserEnum) and the
 * access token sent on the user's own requests.
 */
public class UserResponse {

    private String tipo;
    private String token;

    public String getTipo() {
        return tipo;
    }

    public String getToken() {
        return token;
    }
}
