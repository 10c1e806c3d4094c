/*
 * Stand-in: the transactions that the bank host stand-in approved, shared with the API stand-in's
 * queryTrans. Each entry holds the fields that DealActivity reads (id, pan, sNumber, accType,
 * txnAmt in fen, txnDate, txnTime, txnId, txnName, tranStatus, statusName) plus mid and tid.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class Ledger {
	public static final List<Map<String, String>> TRANSACTIONS = Collections.synchronizedList(new ArrayList<>());

	private Ledger() {
	}
}
