package alt.dev.szobject;

import alt.dev.szfoundation.SZByte;
import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZHexCoder;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZUUID;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Objects of this class have the ability to uniquely identify persistent objects.
 */

public final class SZID implements Comparable, Externalizable
{
	//	C l a s s   M e t h o d s   -   P u b l i c .

	/**
	 * Creates an ID object for the specified class and date.
	 */

	static public SZID idWithEntity(Class entity, SZDate date)
	{
		// Both the class and the time source are required: a null class is rejected, while a null
		// date is allowed and handled in uuidWithDate.
		if (entity != null)
		{
			SZID	id = new SZID();
			// A null date takes a fresh UUID from SZUUID.uuid(); any other date builds the UUID
			// from date.time(), which date() later reads back.
			byte[]	u = SZID.uuidWithDate(date);

			id.setEntity(entity);
			id.setUUID(u);
			return id;
		}
		else
			throw new IllegalArgumentException("SZID.idWithEntity: null entity.");
	}

	/**
	 * Creates an ID object for the specified string.
	 */

	static public SZID idWithString(String string)
	{
		if (string != null)
		{
			// The first separator splits the class part from the UUID part. A separator at
			// position 0, or none at all, leaves no class part and is rejected below.
			int		s = string.indexOf(SZID.IdentifierSeparator);

			if (s > 0)
			{
				byte[]	u = SZHexCoder.decode(string.substring(s + 1, string.length()));
				String	i = string.substring(0, s);
				// Decoded with the platform charset, matching the getBytes() call that toString
				// uses to encode the name.
				String	c = new String(SZHexCoder.decode(i));
				SZID	id = new SZID();
				Class	entity = null;

				try
				{
					entity = Class.forName(c);
				}
				catch(Exception e)
				{
					// A class that cannot be loaded is logged and rethrown unchecked, so callers
					// get no checked exception for a stale class name.
					SZLog.error(e);
					throw new RuntimeException(new StringBuffer().append("SZID.idWithString: ").append(e).toString());
				}
				id.setEntity(entity);
				id.setUUID(u);
				return id;
			}
			else
				throw new IllegalArgumentException(new StringBuffer().append("SZID.idWithString: malformed string: ").append(string).toString());
		}
		else
			throw new IllegalArgumentException("SZID.idWithString: null string.");
	}

	/**
	 * Creates an ID object for the specified UUID and belonging to an instance of the specified class.
	 */

	static public SZID idWithUUIDOfClass(byte[] uuid, Class entity)
	{
		if (uuid != null)
		{
			if (entity != null)
			{
				SZID	id = new SZID();

				id.setEntity(entity);
				id.setUUID(uuid);
				return id;
			}
			else
				throw new IllegalArgumentException("SZID.idWithUUIDOfClass: null class.");
		}
		else
			throw new IllegalArgumentException("SZID.idWithUUIDOfClass: null uuid.");
	}

	//	P u b l i c .

	/**
	 * Use this method to compare objects of this class.
	 */

	public int compareTo(Object anObject)
	{
		if (anObject != null)
		{
			// Only the UUID bytes are compared; the entity plays no part, which keeps the ordering
			// consistent with equals().
			if (anObject instanceof SZID)
				return SZByte.compareBytes(uuid(), ((SZID)anObject).uuid());
			else
				throw new IllegalArgumentException(new StringBuffer().append("SZID.compareTo: '").append(anObject.getClass().getName()).append("' not instance of '").append(getClass().getName()).append("'.").toString());
		}
		else
			throw new IllegalArgumentException("SZID.compareTo: null object.");
	}

	/**
	 * Returns the date extracted from the identifier.
	 */

	public SZDate date()
	{
		byte[]	u = uuid();

		if (u != null)
			return SZDate.dateWithTime(SZUUID.timeWithUUID(u));
		else
			throw new IllegalStateException("SZID.date: null uuid.");
	}

	/**
	 * This method returns the entity of the persistent object associated to the ID.
	 */

	public Class entity()
	{
		return this._entity;
	}

	/**
	 * Use this method to compare identifiers.
	 */

	public boolean equals(Object anObject)
	{
		if (this == anObject)
			return true;
		else if ((anObject instanceof SZID) && (SZUUID.equals(uuid(), ((SZID)anObject).uuid())))
			return true;
		else
			return false;
	}

	/**
	 * Returns the hash value computed from the UUID.
	 */

	public int hashCode()
	{
		// Cached by setUUID; the field is transient, so deserialization has to go through setUUID
		// to rebuild it.
		return this._hashCode;
	}

	/**
	 * Restores the entity and the 16-byte UUID written by writeExternal.
	 */

	public void readExternal(ObjectInput anInput)
		throws IOException, ClassNotFoundException
	{
		setEntity((Class)anInput.readObject());
		// Exactly 16 bytes are read because writeExternal writes the UUID with no length prefix; a
		// UUID of any other size will not round-trip.
		this._uuid = new byte[16];
		anInput.readFully(this._uuid);
		setUUID(this._uuid);
	}

	/**
	 * This method sets the owning entity of an SZID object.
	 */

	private void setEntity(Class aValue)
	{
		if (aValue != null)
			this._entity = aValue;
		else
			throw new IllegalArgumentException("SZID.setEntity: null value.");
	}

	/**
	 * This method sets the UUID value of an SZID object, directly from the specified UUID. This method is used by idWithString to set the
	 * value of the UUID to the new SZID object.
	 */

	private void setUUID(byte[] aValue)
	{
		if (aValue != null)
		{
			// The array is kept as given, not copied; changing it afterwards changes equality
			// while the cached hash keeps the old value.
			this._uuid = aValue;
			this._hashCode = SZUUID.hashCode(this._uuid);
		}
		else
			throw new IllegalArgumentException("SZID.setUUID: null value.");
	}

	/**
	 * This method returns the external form of the ID. The external form of a ID object is a string which concatenates the hexadecimal
	 * representation of its class and its UUID, divided by SZID.IdentifierSeparator.
	 */

	public String toString()
	{
		Class	clazz = this.entity();

		if (clazz != null)
		{
			byte[]	u = uuid();

			if (u != null)
			{
				String	c = SZHexCoder.encode(clazz.getName().getBytes());
				String	i = SZHexCoder.encode(u);

				return new StringBuffer().append(c).append(SZID.IdentifierSeparator).append(i).toString();
			}
			else
				throw new IllegalStateException("SZID.toString: null uuid.");
		}
		else
			throw new IllegalStateException("SZID.toString: null entity.");
	}

	/**
	 * Returns the UUID portion of the identifier.
	 */

	public byte[] uuid()
	{
		return this._uuid;
	}

	/**
	 * Returns the UUID portion of the identifier in hexadecimal form.
	 */

	public String uuidString()
	{
		// Unlike toString(), this leaves out the entity. SZIndex stores it as the ID term, so a
		// change in this encoding stops stored terms from matching.
		return SZHexCoder.encode(this._uuid);
	}

	/**
	 * This method returns the UUID corresponding to the specified date.
	 */

	static private byte[] uuidWithDate(SZDate date)
	{
		byte[]	u = null;

		if (date == null)
			u = SZUUID.uuid();
		else
			u = SZUUID.uuidWithTime(date.time());
		return u;
	}

	/**
	 * Writes the entity followed by the raw UUID bytes.
	 */

	public void writeExternal(ObjectOutput anOutput)
		throws IOException
	{
		anOutput.writeObject(entity());
		anOutput.write(uuid());
	}

	//	A u x i l i a r y   C l a s s .

	static public final class Holder implements Externalizable
	{
		//	C o n s t r u c t o r s .

		public Holder()
		{
			// Externalizable needs this public no-argument constructor to create the holder before
			// readExternal fills it.
			super();
		}

		Holder(SZID id)
		{
			this();
			setID(id);
		}

		//	P u b l i c .

		/**
		 * Returns the receiver's ID or null if it doesn't have one.
		 */

		SZID id()
		{
			return this._id;
		}

		/**
		 * This method receives an object that knows how to read and decode information from an external source.
		 */

		public void readExternal(ObjectInput anInput)
			throws IOException, ClassNotFoundException
		{
			// A holder written before it had an ID reads back null here, and setID rejects it.
			setID((SZID)anInput.readObject());
		}

		/**
		 * Sets the holder's ID.
		 */

		private void setID(SZID id)
		{
			if (id != null)
				this._id = id;
			else
				throw new IllegalArgumentException("SZID.Holder.setID: null value.");
		}

		/**
		 * This method sends an object that knows how to encode and transmit information to an external source.
		 */

		public void writeExternal(ObjectOutput anOutput)
			throws IOException
		{
			anOutput.writeObject(id());
		}

		//	P r i v a t e .

		private SZID	_id = null;

		private static final long	serialVersionUID = -6395013059024962381L;
	}

	//	P r i v a t e .

	static final String	IdentifierSeparator = ".";
	private Class		_entity = null;
	private byte[]	_uuid = null;
	private transient int		_hashCode = 0;

	private static final long	serialVersionUID = 3753471152948568210L;
}
