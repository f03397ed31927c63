/*
 * Loads and stores framework values and session temporary files, and finds a file's type from its
 * name. Each public method wraps its work in a Work callback and passes it to execute. New rows
 * get their ids from database sequences through nextId. A loaded value has its ValueType filled in
 * by embedValueType, which reads the type by its id.
 */
package com.fennoria.soz.server.ejb;

import com.fennoria.soz.common.constants.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.persistence.type.FileType;
import com.fennoria.soz.server.persistence.type.ValueType;
import com.fennoria.soz.server.persistence.value.TempFile;
import com.fennoria.soz.server.persistence.value.Value;
import com.fennoria.soz.server.persistence.value.ValueFile;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.apache.log4j.Logger;

/**
 * Values and session temporary files of the framework (looked up as "ValueManagerLocal" and
 * "ValueManager"). Like SystemSettingsManager, each method uses the given EntityManager, or
 * without one runs in its own transaction on the JNDI "entityManagerFactory".
 */
public class ValueManager implements IValueManager {

	private static Logger generalLogger = Logger.getLogger(ValueManager.class);

	/**
	 * When this is set, execute runs the work on it directly: it does not begin or commit a
	 * transaction on it, and it does not close it.
	 */
	private final EntityManager entityManager;

	public ValueManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	private interface Work<T> {
		T run(EntityManager em) throws SOZException;
	}

	private <T> T execute(Work<T> work) throws SOZException {
		if (entityManager != null) {
			return work.run(entityManager);
		}
		EntityManager em;
		try {
			// A failed lookup of the JNDI factory becomes a SOZException with
			// ERROR_DATABASE_ACCESS, before any EntityManager exists to close.
			em = ((EntityManagerFactory) InitialContextManager.lookup("entityManagerFactory")).createEntityManager();
		} catch (UCatalogException ucexc) {
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
		try {
			em.getTransaction().begin();
			T result = work.run(em);
			em.getTransaction().commit();
			return result;
		} finally {
			// This also runs after a successful commit, but the transaction is then no longer
			// active, so rollback happens only when work.run or commit threw.
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			em.close();
		}
	}

	/**
	 * Runs a native nextval query on the named sequence and reads the result through Number,
	 * whatever numeric type the driver returns.
	 */
	private static long nextId(EntityManager em, String sequence) {
		return ((Number) em.createNativeQuery("select nextval('" + sequence + "')").getSingleResult()).longValue();
	}

	public Value getValue(final int valueId) throws SOZException {
		generalLogger.info("ValueManager >> getValue --> valueId: " + valueId);
		return execute(new Work<Value>() {
			public Value run(EntityManager em) throws SOZException {
				Value value = em.find(Value.class, valueId);
				// find returns null for an unknown id, and that null is returned as is, without
				// filling in a type.
				if (value != null) {
					embedValueType(em, value);
				}
				return value;
			}
		});
	}

	public void embedValueType2Value(final Value value) throws SOZException {
		execute(new Work<Void>() {
			public Void run(EntityManager em) {
				embedValueType(em, value);
				return null;
			}
		});
	}

	private static void embedValueType(EntityManager em, Value value) {
		// The type is read only when none is loaded and the type id is not 0, so a type id of 0
		// leaves the type null.
		if (value.getValueType() == null && value.getValueTypeId() != 0) {
			value.setValueType(em.find(ValueType.class, value.getValueTypeId()));
		}
	}

	/**
	 * A value without id gets the next id of seq_baseobject and is inserted; others are merged.
	 */
	public Value saveValue(final Value value) throws SOZException {
		return execute(new Work<Value>() {
			public Value run(EntityManager em) {
				// A new value is persisted as the same instance and returned. An existing one is
				// merged, and merge returns a managed copy rather than the argument. The sequence
				// number is cast to int.
				if (value.getId() == 0) {
					value.setId((int) nextId(em, "seq_baseobject"));
					em.persist(value);
					return value;
				}
				return em.merge(value);
			}
		});
	}

	/**
	 * Keeps the file for the session; its type is the file's own, else the one of its name's
	 * extension.
	 */
	public TempFile createTempFile(final String sessionId, final ValueFile valueFile) throws SOZException {
		return execute(new Work<TempFile>() {
			public TempFile run(EntityManager em) {
				TempFile tempFile = new TempFile();
				// The numeric sequence value becomes the string id, e.g. 1234 gives "1234".
				tempFile.setId(String.valueOf(nextId(em, "seq_tempfile")));
				tempFile.setSessionId(sessionId);
				tempFile.setFileName(valueFile.getFileName());
				tempFile.setFileDescription(valueFile.getFileDescription());
				tempFile.setData(valueFile.getData());
				tempFile.setFileType(valueFile.getFileType() != null ? valueFile.getFileType() : findFileType(em, valueFile.getFileName()));
				em.persist(tempFile);
				return tempFile;
			}
		});
	}

	public TempFile getTempFile(final String tempFileId) throws SOZException {
		return execute(new Work<TempFile>() {
			public TempFile run(EntityManager em) {
				return em.find(TempFile.class, tempFileId);
			}
		});
	}

	public void deleteTempFile(final String tempFileId) throws SOZException {
		execute(new Work<Void>() {
			public Void run(EntityManager em) {
				TempFile tempFile = em.find(TempFile.class, tempFileId);
				// An unknown id is ignored instead of failing.
				if (tempFile != null) {
					em.remove(tempFile);
				}
				return null;
			}
		});
	}

	public FileType getFileType(final String fileName) throws SOZException {
		return execute(new Work<FileType>() {
			public FileType run(EntityManager em) {
				return findFileType(em, fileName);
			}
		});
	}

	/**
	 * The type of the name's extension (case ignored); without one, the type that has no
	 * extension.
	 */
	@SuppressWarnings("unchecked")
	private static FileType findFileType(EntityManager em, String fileName) {
		List<FileType> fileTypes = null;
		// A null name is treated as having no dot. The last dot decides, so "report.tar.gz" is
		// looked up as "gz", and a name ending in a dot searches for an empty extension.
		int dot = fileName != null ? fileName.lastIndexOf('.') : -1;
		if (dot != -1) {
			fileTypes = em.createQuery("select ft from FileType ft where lower(ft.extension) = :extension")
					.setParameter("extension", fileName.substring(dot + 1).toLowerCase()).getResultList();
		}
		// This also falls back when an extension was found but matched no row: "notes.xyz" with no
		// xyz type gets the type that has no extension.
		if (fileTypes == null || fileTypes.isEmpty()) {
			fileTypes = em.createQuery("select ft from FileType ft where ft.extension is null").getResultList();
		}
		// With several matches, the first row the query returns is used, and no order is set; with
		// no match at all the result is null.
		return fileTypes.isEmpty() ? null : fileTypes.get(0);
	}
}
