package br.com.telvoria.e_digitalcl;

public interface Constants {
    // The system property "auth.url" points the app at another auth server (tests and the start use the stand-in).
    String BASE_URL = System.getProperty("auth.url", "https://auth.service.example");
}
