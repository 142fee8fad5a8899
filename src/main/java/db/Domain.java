/*
 * Immutable value of a domain row: its name and its stato, read through getStatus.
 */
package db;

public class Domain {
    private String nome;
    private int stato;

    public Domain(String nome, int stato) {
        this.nome = nome;
        this.stato = stato;
    }

    public int getStatus() {
        return stato;
    }
}
