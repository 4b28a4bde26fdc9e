/*
 * Stand-in for the maker's utilcommons library, which no registry serves: the id holder that
 * domain objects extend.
 */
package ru.prpaha.utilcommons.domain;

import java.io.Serializable;

import ru.prpaha.utilcommons.domain.interfaces.IDomainObject;

public abstract class AbstractDomainObject<ID extends Serializable> implements IDomainObject<ID>, Serializable {
	private static final long serialVersionUID = 1L;

	protected ID id;

	@Override
	public ID getId() {
		return id;
	}

	@Override
	public void setId(ID id) {
		this.id = id;
	}
}
