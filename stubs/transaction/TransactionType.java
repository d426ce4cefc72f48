// Stand-in for the checkout SDK's TransactionType: how a transaction was run.
package transaction;

public enum TransactionType {
    SYNC
}
