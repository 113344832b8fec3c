package br.com.telvoria.e_digitalcl;

public interface Constants {
    String BASE_URL = "https://auth.service.example";
}
