/*
 * A singly linked list node. Passing the current head as next prepends, so the newest pair is sent
 * first.
 */
package com.bravovio.web;

/**
 * A header node; the headers of a request are a chain of them, sent in chain order.
 */
public class NameValuePair {
    public String name;

    public String value;

    public NameValuePair next;

    public NameValuePair(String name, String value, NameValuePair next) {
        this.name = name;
        this.value = value;
        this.next = next;
    }
}
