/*
 * Wraps one remote call as a Callable, whose result is what HKKh8qqXBL returns when given the
 * constant 3, the service's package name, a value from the request and the stored type string.
 */
package com.android.billingclient.api;

import android.os.RemoteException;

import java.util.concurrent.Callable;

final class GMuFd6xljPBdCPTLCT5 implements Callable {

	private final NDGMZPphVz abJ2uJFbTha1neMVUNNR2q8W0H3P;
	private final mngXvRAVce3ARwCHWUNb fsx8pNN8yHJaJdsWS;
	private final String ccZ19RvKtWrj;

	GMuFd6xljPBdCPTLCT5(NDGMZPphVz service, mngXvRAVce3ARwCHWUNb request, String type) {
		this.abJ2uJFbTha1neMVUNNR2q8W0H3P = service;
		this.fsx8pNN8yHJaJdsWS = request;
		this.ccZ19RvKtWrj = type;
	}

	@Override
	public final Object call() throws RemoteException {
		// A RemoteException from HKKh8qqXBL is not caught here and reaches whoever invokes call().
		return abJ2uJFbTha1neMVUNNR2q8W0H3P.ccZ19RvKtWrj.HKKh8qqXBL(3,
				abJ2uJFbTha1neMVUNNR2q8W0H3P.fsx8pNN8yHJaJdsWS.getPackageName(),
				fsx8pNN8yHJaJdsWS.ExXuy80kpme3DKfyOLBILxN(), ccZ19RvKtWrj, null);
	}
}
