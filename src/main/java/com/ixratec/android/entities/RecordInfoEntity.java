/*
 * Holds the metadata of one recording as a mutable bean that the SQLite ORM annotations map onto
 * the RecordInfo table. Each private field carries a column name and a pos value. The class has no
 * logic beyond pairs of getters and setters that each read or write one field. Date columns get a
 * text pattern, mostly with GMT as the zone. The gender and study-type constants give named values
 * for the int fields of the same meaning.
 */
package com.ixratec.android.entities;

import com.torvebex.sqlite.orm.SQLiteField;
import com.torvebex.sqlite.orm.SQLiteTable;

import java.util.Date;

/**
 * The pos values number the columns, not the order the fields are declared in: formatID is pos 2
 * but is declared after lead_selection at pos 44, and recordStruct_version is pos 0 though
 * declared third.
 */
@SQLiteTable(tableName = "RecordInfo", sortColumns = true)
public class RecordInfoEntity
{

  //Gender codes
  public static final int GENDER_UNSPECIFIED = 0;
  /**
   * Gender codes are plain ints, and setGender takes any int, so nothing here limits gender to 0,
   * 1 or 2.
   */
  public static final int GENDER_MALE = 1;
  public static final int GENDER_FEMALE = 2;

  //Study types
  public static final int STUDY_TYPE_REST = 1;
  /**
   * The study-type values are single distinct bits (1, 2, 4, 8192 = 2^13, 32768 = 2^15, 131072 =
   * 2^17), so ORing them never collides: REST | HOLTER gives 3, and each flag can be tested with a
   * bitwise AND.
   */
  public static final int STUDY_TYPE_HOLTER = 2;
  public static final int STUDY_TYPE_STETHOSCPE = 4; //Выслушивание тонов сердца
  public static final int STUDY_TYPE_SPIROMETER = 8192; //Спирометр
  public static final int STUDY_TYPE_QUESTIONNAIRE = 32768; //Опросник
  public static final int STUDY_TYPE_ATTACHMENTS = 131072; //Вложения


  /**
   * filename is the id column, so it identifies the row; nothing in this class sets or checks it,
   * and it stays null until setFilename is called.
   */
  @SQLiteField(columnName = "filename", id = true, pos = 1)
  private String filename;

  @SQLiteField(columnName = "deviceClass", pos = 6)
  private String deviceClass;

  /**
   * Подключение отведений
   */
  @SQLiteField(columnName = "electrode_placement_id", pos = 42)
  private int electrodePlacementId;

  /**
   * версия структуры записи
   */
  @SQLiteField(columnName = "recordStruct_version", pos = 0)
  private String recordStrictVersion;

  @SQLiteField(columnName = "deviceNumber", pos = 7)
  private String deviceNumber;

  @SQLiteField(columnName = "strMedicines", pos = 8)
  private String medicines;

  @SQLiteField(columnName = "strRemark0", pos = 9)
  private String remark0;

  @SQLiteField(columnName = "strRemark1", pos = 10)
  private String remark1;

  @SQLiteField(columnName = "strRemark2", pos = 11)
  private String remark2;

  @SQLiteField(columnName = "offsetForPreview0", pos = 12)
  private int offsetForPreview0;

  @SQLiteField(columnName = "offsetForPreview1", pos = 13)
  private int offsetForPreview1;

  @SQLiteField(columnName = "offsetForPreview2", pos = 14)
  private int offsetForPreview2;

  /**
   * These time columns are stored as text in the pattern year_month_day_hour_minute_second in GMT;
   * the pattern has no milliseconds, unlike update_time_GMT's, so sub-second parts of a Date are
   * not part of the stored text.
   */
  @SQLiteField(columnName = "beginTimeVisible", pos = 15, datePattern = "yyyy_MM_dd_HH_mm_ss", timeZone = "GMT")
  private Date beginTimeVisible;

  @SQLiteField(columnName = "beginTimeHash", pos = 16, datePattern = "yyyy_MM_dd_HH_mm_ss", timeZone = "GMT")
  private Date beginTimeHash;

  @SQLiteField(columnName = "sleepBegin", pos = 17, datePattern = "yyyy_MM_dd_HH_mm_ss", timeZone = "GMT")
  private Date sleepBegin;

  @SQLiteField(columnName = "sleepEnd", pos = 18, datePattern = "yyyy_MM_dd_HH_mm_ss", timeZone = "GMT")
  private Date sleepEnd;

  @SQLiteField(columnName = "GLvectorsInFile", pos = 19)
  private int glvectorsInFile;

  @SQLiteField(columnName = "samplingRate", pos = 20)
  private int samplingRate;

  @SQLiteField(columnName = "unitsInMv", pos = 21)
  private int unitsInMv;

  @SQLiteField(columnName = "random", pos = 22)
  private int random;

  @SQLiteField(columnName = "status", pos = 23)
  private int status;

  /**
   * encryptedName is the only byte[] column; it holds raw bytes, not a String.
   */
  @SQLiteField(columnName = "strNameEncrypted", pos = 24)
  private byte[] encryptedName;

  /**
   * The explicit 0 equals GENDER_UNSPECIFIED, so a new entity reads as unspecified until setGender
   * is called.
   */
  @SQLiteField(columnName = "gender", pos = 25)
  private int gender = 0;

  /**
   * birthDay has a date pattern but no timeZone attribute, unlike the GMT time columns above it.
   */
  @SQLiteField(columnName = "birthDay", pos = 26, datePattern = "yyyy_MM_dd_HH_mm_ss")
  private Date birthday;

  @SQLiteField(columnName = "height", pos = 27)
  private float height;

  @SQLiteField(columnName = "weight", pos = 28)
  private float weight;

  @SQLiteField(columnName = "strAnamnesis", pos = 29)
  private String anamnesis;

  @SQLiteField(columnName = "strCodeICD", pos = 30)
  private String codeICD;

  /**
   * timeZoneOffset and time_zone_bias (pos 41) are separate int columns; nothing in this class
   * derives one from the other.
   */
  @SQLiteField(columnName = "time_zone_offset", pos = 31)
  private int timeZoneOffset;

  /**
   * Расположение датчиков
   */
  @SQLiteField(columnName = "electrodesPosition", pos = 32)
  private int electrodesPosition;

  /**
   * Дата последнего обновления записи (в часовом поясе Гринвича)
   */
  @SQLiteField(columnName = "update_time_GMT", pos = 34, datePattern = "yyyy_MM_dd_HH_mm_ss_SSS", timeZone = "GMT")
  private Date updateTimeGMT;

  @SQLiteField(columnName = "sound_duration", pos = 35)
  private int soundDuration;

  @SQLiteField(columnName = "sound_format", pos = 36)
  private String soundFormat;

  @SQLiteField(columnName = "sound_file_name", pos = 37)
  private String soundFileName;

  @SQLiteField(columnName = "questionnaire", pos = 38)
  private String questionnaire;

  @SQLiteField(columnName = "unit_system", pos = 39)
  private String unitSystem;

  /**
   * studyType is stored as a raw int; nothing here checks it against the STUDY_TYPE_ constants.
   */
  @SQLiteField(columnName = "study_type", pos = 40)
  private int studyType;

  @SQLiteField(columnName = "time_zone_bias", pos = 41)
  private int timeZoneBias;

  @SQLiteField(columnName = "report_request", pos = 43)
  private String reportRequest;

  @SQLiteField(columnName = "lead_selection", pos = 44)
  private String leadSelection;

  /**
   * formatID, patientHash, doctorHash and recordNumber are declared last, but their pos values 2
   * to 5 place them among the first columns.
   */
  @SQLiteField(columnName = "formatID", pos = 2)
  private int formatID;

  @SQLiteField(columnName = "patientHash", pos = 3)
  private String patientHash;

  @SQLiteField(columnName = "doctorHash", pos = 4)
  private String doctorHash;

  @SQLiteField(columnName = "recordNumber", pos = 5)
  private int recordNumber;


  /**
   * Every accessor below reads or writes one field with no validation or conversion, so the mapped
   * state is exactly what callers last set.
   */
  public int getTimeZoneOffset()
  {
    return timeZoneOffset;
  }

  public void setTimeZoneOffset(int timeZoneOffset)
  {
    this.timeZoneOffset = timeZoneOffset;
  }

  public int getGlvectorsInFile()
  {
    return glvectorsInFile;
  }

  public void setGlvectorsInFile(int glvectorsInFile)
  {
    this.glvectorsInFile = glvectorsInFile;
  }

  /**
   * Returns the stored array itself, so a caller that changes its bytes changes this entity's
   * value too.
   */
  public byte[] getEncryptedName()
  {
    return encryptedName;
  }

  public void setEncryptedName(byte[] encryptedName)
  {
    // Keeps the caller's array reference, so later changes to that array show through the entity.
    this.encryptedName = encryptedName;
  }

  public String getRecordStrictVersion()
  {
    return recordStrictVersion;
  }

  public void setRecordStrictVersion(String recordStrictVersion)
  {
    this.recordStrictVersion = recordStrictVersion;
  }

  public String getFilename()
  {
    return filename;
  }

  public void setFilename(String filename)
  {
    this.filename = filename;
  }

  public int getFormatID()
  {
    return formatID;
  }

  public void setFormatID(int formatID)
  {
    this.formatID = formatID;
  }

  public String getPatientHash()
  {
    return patientHash;
  }

  public void setPatientHash(String patientHash)
  {
    this.patientHash = patientHash;
  }

  public String getDoctorHash()
  {
    return doctorHash;
  }

  public void setDoctorHash(String doctorHash)
  {
    this.doctorHash = doctorHash;
  }

  public int getRecordNumber()
  {
    return recordNumber;
  }

  public void setRecordNumber(int recordNumber)
  {
    this.recordNumber = recordNumber;
  }

  public String getDeviceClass()
  {
    return deviceClass;
  }

  public void setDeviceClass(String deviceClass)
  {
    this.deviceClass = deviceClass;
  }

  public String getDeviceNumber()
  {
    return deviceNumber;
  }

  public void setDeviceNumber(String deviceNumber)
  {
    this.deviceNumber = deviceNumber;
  }

  public String getMedicines()
  {
    return medicines;
  }

  public void setMedicines(String medicines)
  {
    this.medicines = medicines;
  }

  public String getRemark0()
  {
    return remark0;
  }

  public void setRemark0(String remark0)
  {
    this.remark0 = remark0;
  }

  public String getRemark1()
  {
    return remark1;
  }

  public void setRemark1(String remark1)
  {
    this.remark1 = remark1;
  }

  public String getRemark2()
  {
    return remark2;
  }

  public void setRemark2(String remark2)
  {
    this.remark2 = remark2;
  }

  public int getOffsetForPreview0()
  {
    return offsetForPreview0;
  }

  public void setOffsetForPreview0(int offsetForPreview0)
  {
    this.offsetForPreview0 = offsetForPreview0;
  }

  public int getOffsetForPreview1()
  {
    return offsetForPreview1;
  }

  public void setOffsetForPreview1(int offsetForPreview1)
  {
    this.offsetForPreview1 = offsetForPreview1;
  }

  public int getOffsetForPreview2()
  {
    return offsetForPreview2;
  }

  public void setOffsetForPreview2(int offsetForPreview2)
  {
    this.offsetForPreview2 = offsetForPreview2;
  }

  public Date getBeginTimeVisible()
  {
    return beginTimeVisible;
  }

  public void setBeginTimeVisible(Date beginTimeVisible)
  {
    this.beginTimeVisible = beginTimeVisible;
  }

  public Date getBeginTimeHash()
  {
    return beginTimeHash;
  }

  public void setBeginTimeHash(Date beginTimeHash)
  {
    this.beginTimeHash = beginTimeHash;
  }

  public Date getSleepBegin()
  {
    return sleepBegin;
  }

  /**
   * The parameter is named begin, but it sets sleepBegin; sleepEnd is set separately and the two
   * are not checked against each other.
   */
  public void setSleepBegin(Date begin)
  {
    this.sleepBegin = begin;
  }

  public Date getSleepEnd()
  {
    return sleepEnd;
  }

  public void setSleepEnd(Date sleepEnd)
  {
    this.sleepEnd = sleepEnd;
  }

  public int getSamplingRate()
  {
    return samplingRate;
  }

  public void setSamplingRate(int samplingRate)
  {
    this.samplingRate = samplingRate;
  }

  public int getUnitsInMv()
  {
    return unitsInMv;
  }

  public void setUnitsInMv(int unitsInMv)
  {
    this.unitsInMv = unitsInMv;
  }

  public int getRandom()
  {
    return random;
  }

  public void setRandom(int random)
  {
    this.random = random;
  }

  public int getStatus()
  {
    return status;
  }

  public void setStatus(int status)
  {
    this.status = status;
  }

  public int getGender()
  {
    return gender;
  }

  /**
   * Any int is accepted, including values outside the GENDER_ constants.
   */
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

  public Date getUpdateTimeGMT()
  {
    return updateTimeGMT;
  }

  public void setUpdateTimeGMT(Date updateTimeGMT)
  {
    this.updateTimeGMT = updateTimeGMT;
  }

  public int getSoundDuration()
  {
    return soundDuration;
  }

  public void setSoundDuration(int soundDuration)
  {
    this.soundDuration = soundDuration;
  }

  public String getSoundFormat()
  {
    return soundFormat;
  }

  public void setSoundFormat(String soundFormat)
  {
    this.soundFormat = soundFormat;
  }

  public String getSoundFileName()
  {
    return soundFileName;
  }

  public void setSoundFileName(String soundFileName)
  {
    this.soundFileName = soundFileName;
  }

  public int getElectrodesPosition()
  {
    return electrodesPosition;
  }

  public void setElectrodesPosition(int electrodesPosition)
  {
    this.electrodesPosition = electrodesPosition;
  }

  public void setQuestionnaire(String questionnaire)
  {
    this.questionnaire = questionnaire;
  }

  public String getQuestionnaire()
  {
    return questionnaire;
  }

  public void setUnitSystem(String unitSystem)
  {
    this.unitSystem = unitSystem;
  }

  public String getUnitSystem()
  {
    return unitSystem;
  }

  public int getStudyType()
  {
    return studyType;
  }

  /**
   * A combined value such as STUDY_TYPE_REST | STUDY_TYPE_SPIROMETER (8193) is stored unchanged.
   */
  public void setStudyType(int studyType)
  {
    this.studyType = studyType;
  }

  public int getElectrodePlacementId()
  {
    return electrodePlacementId;
  }

  public void setElectrodePlacementId(int electrodePlacementId)
  {
    this.electrodePlacementId = electrodePlacementId;
  }

  public int getTimeZoneBias()
  {
    return timeZoneBias;
  }

  public void setTimeZoneBias(int timeZoneBias)
  {
    this.timeZoneBias = timeZoneBias;
  }

  public String getReportRequest()
  {
    return reportRequest;
  }

  public void setReportRequest(String reportRequest)
  {
    this.reportRequest = reportRequest;
  }

  public String getLeadSelection()
  {
    return leadSelection;
  }

  public void setLeadSelection(String leadSelection)
  {
    this.leadSelection = leadSelection;
  }
}
