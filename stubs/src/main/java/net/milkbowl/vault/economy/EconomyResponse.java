// Stand-in (stubs/) for the Vault API, not the real Vault.
package net.milkbowl.vault.economy;

public class EconomyResponse {
    public enum ResponseType { SUCCESS, FAILURE }

    public final ResponseType type;

    public EconomyResponse(ResponseType type) { this.type = type; }

    public boolean transactionSuccess() { return type == ResponseType.SUCCESS; }
}
