/*
 * Stand-in for the maker's utilcommons library, which no registry serves: an object stored under
 * an id.
 */
package ru.prpaha.utilcommons.domain.interfaces;

import java.io.Serializable;

public interface IDomainObject<ID extends Serializable> {
	ID getId();

	void setId(ID id);
}
