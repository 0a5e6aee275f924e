/*
 * Holds one row of the sessions table as a mutable bean. Annotated fields map to columns, and the
 * constructors fill the identifying strings through their setters. session, patient, doctor and
 * comment1 are trimmed on the way in, while the other strings are stored as given. recordInfoPath
 * carries no column annotation. clone gives a shallow field-by-field copy.
 */
package com.ixratec.android.entities;

import com.torvebex.sqlite.orm.SQLiteField;
import com.torvebex.sqlite.orm.SQLiteTable;

import java.util.Date;

/**
 * Unlike RecordInfo, this table gives no pos values and no sortColumns.
 */
@SQLiteTable(tableName = "sessions")
public class SessionsEntity implements Cloneable
{

  /**
   * The four status codes are distinct bits, so status can hold several at once: 1 | 8 = 9 sets
   * both LOCAL_SESSION and REPORT, and each is tested with status & CODE.
   */
  public final static int LOCAL_SESSION_EXISTENCE_STATUS_CODE = 1;
  public final static int SIGNAL_FILE_EXISTENCE_STATUS_CODE = 2;
  public final static int CALCULATION_EXISTENCE_STATUS_CODE = 4;
  public final static int REPORT_EXISTENCE_STATUS_CODE = 8;

  /**
   * session is the id column; setSession trims it, so " abc " and "abc" end up as the same key.
   */
  @SQLiteField(columnName = "session", id = true)
  private String session;

  @SQLiteField(columnName = "patient")
  private String patient;

  @SQLiteField(columnName = "doctor")
  private String doctor;

  @SQLiteField(columnName = "code_icd")
  private String codeICD;

  @SQLiteField(columnName = "request_file_name")
  private String requestFileName;

  @SQLiteField(columnName = "comment1")
  private String comment1;

  @SQLiteField(columnName = "status")
  private int status;

  @SQLiteField(columnName = "shared")
  private boolean shared;

  @SQLiteField(columnName = "sender_id")
  private String senderId;

  /**
   * This field has no SQLiteField annotation, unlike every other field here, and is set only
   * through setRecordInfoPath.
   */
  private String recordInfoPath;

  /**
   * These date columns give a pattern but no timeZone, unlike the GMT columns of RecordInfo.
   */
  @SQLiteField(columnName = "expired_date", datePattern = "yyyy_MM_dd_HH_mm_ss")
  private Date expiredDate;

  @SQLiteField(columnName = "bucket")
  private String bucket;

  @SQLiteField(columnName = "duration")
  private long duration;

  @SQLiteField(columnName = "begin_time", datePattern = "yyyy_MM_dd_HH_mm_ss")
  private Date beginTime;

  @SQLiteField(columnName = "medicines")
  private String medicines;

  @SQLiteField(columnName = "gender")
  private int gender;

  @SQLiteField(columnName = "height")
  private float height;

  @SQLiteField(columnName = "weight")
  private float weight;

  @SQLiteField(columnName = "anamnesis")
  private String anamnesis;

  @SQLiteField(columnName = "birthday", datePattern = "yyyy_MM_dd_HH_mm_ss")
  private Date birthday;

  public boolean isShared()
  {
    return shared;
  }

  public void setShared(boolean shared)
  {
    this.shared = shared;
  }

  public String getSenderId()
  {
    return senderId;
  }

  public void setSenderId(String senderId)
  {
    this.senderId = senderId;
  }

  public Date getExpiredDate()
  {
    return expiredDate;
  }

  public void setExpiredDate(Date expiredDate)
  {
    this.expiredDate = expiredDate;
  }

  public String getBucket()
  {
    return bucket;
  }

  public void setBucket(String bucket)
  {
    this.bucket = bucket;
  }

  public long getDuration()
  {
    return duration;
  }

  public void setDuration(long duration)
  {
    this.duration = duration;
  }

  public Date getBeginTime()
  {
    return beginTime;
  }

  public void setBeginTime(Date beginTime)
  {
    this.beginTime = beginTime;
  }

  public String getMedicines()
  {
    return medicines;
  }

  public void setMedicines(String medicines)
  {
    this.medicines = medicines;
  }

  /**
   * Overload that takes an int and widens it to the float field: setHeight(175) picks this one and
   * stores 175.0f. Values up to 16,777,216 in magnitude convert exactly.
   */
  public void setHeight(int height)
  {
    this.height = height;
  }

  public int getGender()
  {
    return gender;
  }

  public void setGender(int gender)
  {
    this.gender = gender;
  }

  public Date getBirthday()
  {
    return birthday;
  }

  public void setBirthday(Date birthday)
  {
    this.birthday = birthday;
  }

  public float getHeight()
  {
    return height;
  }

  public void setHeight(float height)
  {
    this.height = height;
  }

  public float getWeight()
  {
    return weight;
  }

  public void setWeight(float weight)
  {
    this.weight = weight;
  }

  public String getAnamnesis()
  {
    return anamnesis;
  }

  public void setAnamnesis(String anamnesis)
  {
    this.anamnesis = anamnesis;
  }

  public String getCodeICD()
  {
    return codeICD;
  }

  public void setCodeICD(String codeICD)
  {
    this.codeICD = codeICD;
  }

  public String getRecordInfoPath()
  {
    return recordInfoPath;
  }

  public void setRecordInfoPath(String recordInfoPath)
  {
    this.recordInfoPath = recordInfoPath;
  }

  public SessionsEntity()
  {
  }

  /**
   * The constructors go through the setters so that trimming applies; any field not passed stays
   * null, 0 or false.
   */
  public SessionsEntity(String session)
  {
    this.setSession(session);
  }

  public SessionsEntity(String session, String patient)
  {
    this.setSession(session);
    this.setPatient(patient);
  }

  public SessionsEntity(String session, String patient, String doctor)
  {
    this.setSession(session);
    this.setPatient(patient);
    this.setDoctor(doctor);
  }

  public SessionsEntity(String session, String patient, String doctor, String comment1)
  {
    this.setSession(session);
    this.setPatient(patient);
    this.setDoctor(doctor);
    this.setComment1(comment1);
  }

  public String getSession()
  {
    return session;
  }

  public void setSession(String session)
  {
    // A null session is kept as null instead of calling trim on it; "  A1 " becomes "A1".
    this.session = session != null ? session.trim() : session;
  }

  public String getPatient()
  {
    return patient;
  }

  public void setPatient(String patient)
  {
    this.patient = patient != null ? patient.trim() : patient;
  }

  public String getDoctor()
  {
    return doctor;
  }

  public void setDoctor(String doctor)
  {
    this.doctor = doctor != null ? doctor.trim() : doctor;
  }

  public String getRequestFileName()
  {
    return requestFileName;
  }

  public void setRequestFileName(String requestFileName)
  {
    // Unlike session, patient, doctor and comment1, requestFileName is not trimmed.
    this.requestFileName = requestFileName;
  }

  public String getComment1()
  {
    return comment1;
  }

  public void setComment1(String comment1)
  {
    this.comment1 = comment1 != null ? comment1.trim() : comment1;
  }

  public int getStatus()
  {
    return status;
  }

  public void setStatus(int status)
  {
    // Stored as given; nothing checks that only the four status code bits are set.
    this.status = status;
  }

  @Override
  public String toString()
  {
    // Only session, patient, doctor and status are printed, one per line after a header, and each
    // line ends in a newline; a null field prints as "null".
    StringBuilder sb = new StringBuilder();
    sb.append("== SessionsEntity ==").append('\n');
    sb.append("Session: ").append(session).append('\n');
    sb.append("Patient: ").append(patient).append('\n');
    sb.append("Doctor: ").append(doctor).append('\n');
    sb.append("Status: ").append(status).append('\n');

    return sb.toString();
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    // Object.clone copies fields one to one, so the clone shares the Date objects with the
    // original; since the class implements Cloneable, this call does not throw
    // CloneNotSupportedException.
    return super.clone();
  }
}
