/*
 * Collects a SKU type string and a list of SKU strings through the nested builder, which checks
 * that both are set before building, and exposes them through getters alongside a third string.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to represent required and optional parameters for sku details request.
 */
@SuppressWarnings("WeakerAccess")
public class OW9vqLyPNRoRqaqHizPSLIlTA {

	private String oyuyvXAEUEBw7rm;
	private List<String> qx2jdOwbPYOUmnbZbbLdLB1fq;
	/**
	 * No shown code sets this to anything but null, so ExXuy80kpme3DKfyOLBILxN() returns null.
	 */
	private String cy1z3aJUgG2D34NDdbPQ7P;

	public static bx9O4FTNRijQyxE4NqEquZCPL qx2jdOwbPYOUmnbZbbLdLB1fq() {
		return new bx9O4FTNRijQyxE4NqEquZCPL();
	}

	public final String ExXuy80kpme3DKfyOLBILxN() {
		return cy1z3aJUgG2D34NDdbPQ7P;
	}

	public List<String> cy1z3aJUgG2D34NDdbPQ7P() {
		return qx2jdOwbPYOUmnbZbbLdLB1fq;
	}

	public String oyuyvXAEUEBw7rm() {
		return oyuyvXAEUEBw7rm;
	}

	@SuppressWarnings("WeakerAccess")
	public static class bx9O4FTNRijQyxE4NqEquZCPL {

		private String oyuyvXAEUEBw7rm;// required
		private List<String> cy1z3aJUgG2D34NDdbPQ7P;// required

		private bx9O4FTNRijQyxE4NqEquZCPL() {
		}

		public bx9O4FTNRijQyxE4NqEquZCPL cy1z3aJUgG2D34NDdbPQ7P(List<String> skus) {
			// Copies the caller's list, so later changes to it don't reach the request; a null
			// list throws NullPointerException.
			this.cy1z3aJUgG2D34NDdbPQ7P = new ArrayList<>(skus);
			return this;
		}

		public OW9vqLyPNRoRqaqHizPSLIlTA oyuyvXAEUEBw7rm() {
			// The type is checked first, so when neither is set the error names the type; an empty
			// list passes.
			if (this.oyuyvXAEUEBw7rm == null) {
				throw new IllegalArgumentException("SKU type must be set");
			} else if (this.cy1z3aJUgG2D34NDdbPQ7P == null) {
				throw new IllegalArgumentException("SKUs list must be set");
			} else {
				OW9vqLyPNRoRqaqHizPSLIlTA params = new OW9vqLyPNRoRqaqHizPSLIlTA();
				params.oyuyvXAEUEBw7rm = this.oyuyvXAEUEBw7rm;
				// No second copy is made here, so the built object and the builder hold the same
				// list.
				params.qx2jdOwbPYOUmnbZbbLdLB1fq = this.cy1z3aJUgG2D34NDdbPQ7P;
				params.cy1z3aJUgG2D34NDdbPQ7P = null;
				return params;
			}
		}

		public bx9O4FTNRijQyxE4NqEquZCPL qx2jdOwbPYOUmnbZbbLdLB1fq(String skuType) {
			this.oyuyvXAEUEBw7rm = skuType;
			return this;
		}

	}

}
