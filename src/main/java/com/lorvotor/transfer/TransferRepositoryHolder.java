/*
 * Process-wide holder for one TransferRepository, created when the class loads. getRepository
 * returns null until setRepository runs, and later calls replace it.
 */
package com.lorvotor.transfer;

public final class TransferRepositoryHolder {

	private static TransferRepositoryHolder INSTANCE = new TransferRepositoryHolder();

	private TransferRepositoryHolder() {
	}

	public static TransferRepositoryHolder getInstance() {
		return INSTANCE;
	}

	private TransferRepository repository;

	public void setRepository(TransferRepository repository) {
		this.repository = repository;
	}

	public TransferRepository getRepository() {
		return repository;
	}
}
