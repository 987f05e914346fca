/*
 * A plain holder of public string fields with no behaviour; each field stays null until set.
 */
package ringtone.maker.dao.entity;

/**
 * One phone-number row of a device contact, as AudioDao.getContacts reads it.
 */
public class Contact {
    public String contactId;
    public String name;
    public String number;
    public String label;
    public String photoUri;
    public String customRingtone;
}
