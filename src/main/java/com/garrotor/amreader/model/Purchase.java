package com.garrotor.amreader.model;

/**
 * A store purchase to record with the server, or one restored from the store.
 *
 * The billing handlers fill it through createPurchase(data, signature, info), whose callers pass
 * the issue id as the signature ("0" for subscriptions and restores) and the receipt type as the
 * info ("0" issue, "1" subscription). So setSignature writes the issue id and setInfo the
 * receipt type. The purchase data is the billing data; the status is read back as the state.
 */
public class Purchase {

	private String issueId;
	private String billingData;
	private String productId;
	private String receiptType;
	private String userId;
	private String storeType;
	private String status;

	public String getIssueId() {
		return issueId;
	}

	public void setIssueId(String issueId) {
		this.issueId = issueId;
	}

	public void setSignature(String signature) {
		this.issueId = signature;
	}

	public String getBillingData() {
		return billingData;
	}

	public String getBilling() {
		return billingData;
	}

	public void setBilling(String billing) {
		this.billingData = billing;
	}

	public void setPurchaseData(String purchaseData) {
		this.billingData = purchaseData;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getReceiptType() {
		return receiptType;
	}

	public String getReceiptTypeId() {
		return receiptType;
	}

	public void setReceiptTypeId(String receiptTypeId) {
		this.receiptType = receiptTypeId;
	}

	public void setInfo(String info) {
		this.receiptType = info;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getStoreType() {
		return storeType;
	}

	public void setStoreType(String storeType) {
		this.storeType = storeType;
	}

	public String getState() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/** The key the purchase is kept under on the device: its product id. */
	public String getToken() {
		return productId;
	}
}
