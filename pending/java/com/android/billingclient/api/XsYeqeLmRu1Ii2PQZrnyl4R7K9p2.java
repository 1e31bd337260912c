/*
 * Hands a stored response code and string to the listener held by an f15o61O0q8m, packing both
 * into one result object when run() executes.
 */
package com.android.billingclient.api;

final class XsYeqeLmRu1Ii2PQZrnyl4R7K9p2 implements Runnable {

	private final f15o61O0q8m abJ2uJFbTha1neMVUNNR2q8W0H3P;
	private final int fsx8pNN8yHJaJdsWS;
	private final String ccZ19RvKtWrj;

	XsYeqeLmRu1Ii2PQZrnyl4R7K9p2(f15o61O0q8m service, int responseCode, String type) {
		this.abJ2uJFbTha1neMVUNNR2q8W0H3P = service;
		this.fsx8pNN8yHJaJdsWS = responseCode;
		this.ccZ19RvKtWrj = type;
	}

	@Override
	public final void run() {
		// The listener is read when run() executes, not at construction, so it is whichever
		// listener the service holds at that moment.
		YhP8HsCpRWWSOKHOHgJ12vd45MdVp listener = this.abJ2uJFbTha1neMVUNNR2q8W0H3P.ccZ19RvKtWrj;
		final jDlV1baOM1L2ev9xwFk.bx9O4FTNRijQyxE4NqEquZCPL result = jDlV1baOM1L2ev9xwFk.qx2jdOwbPYOUmnbZbbLdLB1fq();
		result.qx2jdOwbPYOUmnbZbbLdLB1fq(fsx8pNN8yHJaJdsWS);
		result.cy1z3aJUgG2D34NDdbPQ7P(this.ccZ19RvKtWrj);
		listener.oyuyvXAEUEBw7rm(result.oyuyvXAEUEBw7rm());
	}
}
