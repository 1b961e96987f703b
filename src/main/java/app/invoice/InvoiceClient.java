/*
 * Serializable data holder for one client, with a public no-argument constructor and a getter and
 * setter per field; being Serializable lets InvoiceCopier deep-copy it. Equality and hash follow
 * clientKey alone, while sorting follows updated. Because of that, clients with different keys but
 * the same updated value compare as 0.
 */
package app.invoice;

import java.io.Serializable;
import java.util.Objects;

/**
 * A client, kept under users/<uid>/clients/<clientKey>. Equality is by clientKey; natural order is
 * by updated, most recent first.
 */
public class InvoiceClient implements Comparable, Serializable {

    private String clientKey;
    private String fullName;
    private String email;
    private String phone;
    private String address1;
    private String address2;
    private String address3;
    private String searchTerm;
    private long updated;

    public InvoiceClient() {
    }

    @Override
    public int compareTo(Object o) {
        // This raw Comparable entry point casts, so comparing with anything but an InvoiceClient
        // throws ClassCastException.
        return compareTo((InvoiceClient) o);
    }

    public int compareTo(InvoiceClient client) {
        // The arguments are swapped to sort in descending order. With this.updated 100 and
        // client.updated 200, Long.compare(200, 100) is 1, so this client sorts after the newer
        // one.
        return Long.compare(client.getUpdated(), updated);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Two clients whose keys are both null are equal, as Objects.equals treats two nulls as
        // equal.
        return Objects.equals(clientKey, ((InvoiceClient) o).clientKey);
    }

    @Override
    public int hashCode() {
        // A null key hashes to 0, which keeps hashCode consistent with equals.
        return Objects.hashCode(clientKey);
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getAddress3() {
        return address3;
    }

    public String getClientKey() {
        return clientKey;
    }

    public String getEmail() {
        return email;
    }

    public String getFullName() {
        return fullName;
    }

    public String getPhone() {
        return phone;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public long getUpdated() {
        return updated;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public void setAddress3(String address3) {
        this.address3 = address3;
    }

    public void setClientKey(String clientKey) {
        this.clientKey = clientKey;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }
}
