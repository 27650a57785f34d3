/*
 * A mutable bean holding a pet's numeric id and kind, both null until set.
 */
package com.example.entity;

public class Pet {
    private Long id;
    private String kind;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getKind() { return kind; }
    public void setKind(String kind) { this.kind = kind; }
}
