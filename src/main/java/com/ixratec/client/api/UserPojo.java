/*
 * Holds one user record as private fields, each with a plain getter and setter, plus the hashId
 * inherited from HashIdPojo. No method computes, validates or cross-checks anything. Related
 * fields such as the name parts, the ids, birthDate and birthYear, or email and protectedEmail
 * stay exactly as each setter left them. References start null, numbers 0 and flags false, and the
 * two Dates are passed in and out by reference.
 */
package com.ixratec.client.api;

import java.util.Date;

/**
 * A user (doctor or patient) as the service sends and stores it. hashId is the service's id,
 * localHashId the app's own; types holds bit flags (1 patient, 2 doctor, 4 animal). encryptionType
 * names how encryptedData was written (see BeeCipher).
 */
public class UserPojo extends HashIdPojo {
    /**
     * Stored independently of birthYear. Setting either one leaves the other unchanged, so the two
     * can disagree.
     */
    private Date birthDate;
    /**
     * hashId (inherited), localHashId, id, docHashId and patientId are five separate strings, and
     * no link is made between them here.
     */
    private String localHashId;
    /**
     * address1 and address2 are two independent lines. Neither is trimmed, joined or checked.
     */
    private String address1;
    private String address2;
    private String animalBreed;
    /**
     * animalCastrated and animalType are int codes, not booleans or enums. 0 is both the default
     * and a value that can be stored.
     */
    private int animalCastrated;
    private int animalType;
    private String animalOwner;
    private int birthYear;
    private String city;
    private String country;
    /**
     * Any string is accepted, and no format check is made.
     */
    private String email;
    private String firstName;
    private String middleName;
    private String lastName;
    /**
     * name is not built from firstName, middleName and lastName. All four are set and read
     * separately.
     */
    private String name;
    /**
     * Opaque text: this class neither encrypts nor decrypts it, and setting it leaves
     * encryptionType unchanged.
     */
    private String encryptedData;
    private String encryptionType;
    private String id;
    private String phone;
    private String region;
    /**
     * An int code with no range check, kept apart from the gender field of StudyPojo.
     */
    private int gender;
    private float height;
    /**
     * Floats default to 0.0f. No unit is applied here, although unitSystem travels alongside as a
     * string.
     */
    private float weight;
    private String zipCode;
    /**
     * Has the same name as the default sortBy used by ListPatientsRequest. The Date is stored by
     * reference.
     */
    private Date updateTimeGMT;
    private String anamnesis;
    private String codeICD;
    /**
     * checksum and apiChecksum are stored but never computed or compared in this class.
     */
    private String checksum;
    /**
     * protectedEmail and protectedPhone are separate from email and phone, and nothing here
     * derives one from the other.
     */
    private String protectedEmail;
    private String protectedPhone;
    private String questionnaireTemplate;
    /**
     * Both questionnaire flags default to false when a record leaves them unset.
     */
    private boolean forcedQuestionnaire;
    private boolean canQuestionnaireBeStandalone;
    private String unitSystem;
    /**
     * A string kept as given. It is not used here to format birthDate or updateTimeGMT.
     */
    private String dateFormat;
    /**
     * Stored as a String, so leading zeros survive: "0042" keeps four characters, where an int
     * would become 42.
     */
    private String card4Digits;
    /**
     * isPrintAllowed returns false for a record that never set this flag.
     */
    private boolean printAllowed;
    /**
     * Zoom and amplitude are strings, not numbers, and this class parses neither.
     */
    private String defaultZoom;
    private String defaultAmplitude;
    private String apiChecksum;
    private String docHashId;
    /**
     * A bit set, not a single value. With the flags in the class comment, 3 is 1|2 and 5 is 1|4.
     * setTypes replaces every bit at once, so adding a flag means setTypes(getTypes() | 4), and a
     * test reads (getTypes() & 2) != 0.
     */
    private int types;
    private String patientId;

    /**
     * Returns the stored Date itself, so changing it through the result changes this record.
     */
    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public String getLocalHashId() {
        return localHashId;
    }

    public void setLocalHashId(String localHashId) {
        this.localHashId = localHashId;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getAnimalBreed() {
        return animalBreed;
    }

    public void setAnimalBreed(String animalBreed) {
        this.animalBreed = animalBreed;
    }

    public int getAnimalCastrated() {
        return animalCastrated;
    }

    public void setAnimalCastrated(int animalCastrated) {
        this.animalCastrated = animalCastrated;
    }

    public int getAnimalType() {
        return animalType;
    }

    public void setAnimalType(int animalType) {
        this.animalType = animalType;
    }

    public String getAnimalOwner() {
        return animalOwner;
    }

    public void setAnimalOwner(String animalOwner) {
        this.animalOwner = animalOwner;
    }

    public int getBirthYear() {
        return birthYear;
    }

    public void setBirthYear(int birthYear) {
        this.birthYear = birthYear;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEncryptedData() {
        return encryptedData;
    }

    public void setEncryptedData(String encryptedData) {
        this.encryptedData = encryptedData;
    }

    public String getEncryptionType() {
        return encryptionType;
    }

    public void setEncryptionType(String encryptionType) {
        this.encryptionType = encryptionType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public Date getUpdateTimeGMT() {
        return updateTimeGMT;
    }

    public void setUpdateTimeGMT(Date updateTimeGMT) {
        this.updateTimeGMT = updateTimeGMT;
    }

    public String getAnamnesis() {
        return anamnesis;
    }

    public void setAnamnesis(String anamnesis) {
        this.anamnesis = anamnesis;
    }

    public String getCodeICD() {
        return codeICD;
    }

    public void setCodeICD(String codeICD) {
        this.codeICD = codeICD;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getProtectedEmail() {
        return protectedEmail;
    }

    public void setProtectedEmail(String protectedEmail) {
        this.protectedEmail = protectedEmail;
    }

    public String getProtectedPhone() {
        return protectedPhone;
    }

    public void setProtectedPhone(String protectedPhone) {
        this.protectedPhone = protectedPhone;
    }

    public String getQuestionnaireTemplate() {
        return questionnaireTemplate;
    }

    public void setQuestionnaireTemplate(String questionnaireTemplate) {
        this.questionnaireTemplate = questionnaireTemplate;
    }

    public boolean isForcedQuestionnaire() {
        return forcedQuestionnaire;
    }

    public void setForcedQuestionnaire(boolean forcedQuestionnaire) {
        this.forcedQuestionnaire = forcedQuestionnaire;
    }

    public boolean isCanQuestionnaireBeStandalone() {
        return canQuestionnaireBeStandalone;
    }

    public void setCanQuestionnaireBeStandalone(boolean canQuestionnaireBeStandalone) {
        this.canQuestionnaireBeStandalone = canQuestionnaireBeStandalone;
    }

    public String getUnitSystem() {
        return unitSystem;
    }

    public void setUnitSystem(String unitSystem) {
        this.unitSystem = unitSystem;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getCard4Digits() {
        return card4Digits;
    }

    public void setCard4Digits(String card4Digits) {
        this.card4Digits = card4Digits;
    }

    public boolean isPrintAllowed() {
        return printAllowed;
    }

    public void setPrintAllowed(boolean printAllowed) {
        this.printAllowed = printAllowed;
    }

    public String getDefaultZoom() {
        return defaultZoom;
    }

    public void setDefaultZoom(String defaultZoom) {
        this.defaultZoom = defaultZoom;
    }

    public String getDefaultAmplitude() {
        return defaultAmplitude;
    }

    public void setDefaultAmplitude(String defaultAmplitude) {
        this.defaultAmplitude = defaultAmplitude;
    }

    public String getApiChecksum() {
        return apiChecksum;
    }

    public void setApiChecksum(String apiChecksum) {
        this.apiChecksum = apiChecksum;
    }

    public String getDocHashId() {
        return docHashId;
    }

    public void setDocHashId(String docHashId) {
        this.docHashId = docHashId;
    }

    public int getTypes() {
        return types;
    }

    /**
     * Overwrites all flags at once: calling setTypes(2) on a value of 3 drops the 1 bit.
     */
    public void setTypes(int types) {
        this.types = types;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }
}
