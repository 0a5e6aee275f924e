/*
 * Copies values field by field between three pairs of shapes: BeeServiceKeys and BeeCredentials,
 * User and UserPojo, and Study and StudyPojo. Further toStudy overloads build a Study from an
 * EcgFilesCase, its IxratecFiles or a bare RecordInfoEntity, and the EcgFilesCase overload just
 * unwraps its IxratecFiles. The pojos' local-prefixed ids go to the entities' plain ids, and the
 * pojos' plain ids go to the Bee-named fields. Beyond plain copies, the code decodes or encodes
 * the user type as a bit field, sets an age in toStudyPojo, and computes a study duration in
 * milliseconds through calcDuration.
 */
package com.ixratec.android.entities;

import com.torvebex.ecgfiles.EcgFilesCase;
import com.torvebex.ecgformats.model.IxratecFiles;
import com.torvebex.utils.DateUtils;
import com.ixratec.client.api.BeeCredentials;
import com.ixratec.client.api.StudyPojo;
import com.ixratec.client.api.UserPojo;

/**
 * Static converters between the local entities, the Ixratec client API objects and the records
 * read from ECG files. None of them check their argument for null, so a null argument throws
 * NullPointerException.
 */
public final class EntitiesConverter {

    private EntitiesConverter() {
        //util class - no instances
    }

    /**
     * Copies application key, access key, secret key and expiry one to one; toBeeCredentials
     * reverses the copy.
     */
    public static BeeServiceKeys toBeeServiceKeys(BeeCredentials beeCredentials) {
        BeeServiceKeys beeServiceKeys = new BeeServiceKeys();
        beeServiceKeys.setApplicationKey(beeCredentials.getApplicationKey());
        beeServiceKeys.setAccessKey(beeCredentials.getAccessKey());
        beeServiceKeys.setSecretKey(beeCredentials.getSecretKey());
        beeServiceKeys.setExpires(beeCredentials.getExpires());
        return beeServiceKeys;
    }

    public static BeeCredentials toBeeCredentials(BeeServiceKeys beeServiceKeys) {
        // BeeCredentials takes access key, secret key and expiry through its constructor, so the
        // setter call on the next line is the only place the application key is copied.
        BeeCredentials beeCredentials = new BeeCredentials(
                beeServiceKeys.getAccessKey(), beeServiceKeys.getSecretKey(), beeServiceKeys.getExpires());
        beeCredentials.setApplicationKey(beeServiceKeys.getApplicationKey());
        return beeCredentials;
    }

    /**
     * Field names change across the copy: the pojo's hashId goes to beeHashId, localHashId goes to
     * hashId, and protectedEmail and protectedPhone go to patientEmail and patientPhone.
     */
    public static User toUser(UserPojo userPojo) {
        User user = new User();
        user.setBirthDate(userPojo.getBirthDate());
        user.setBeeHashId(userPojo.getHashId());
        user.setHashId(userPojo.getLocalHashId());
        user.setAddress1(userPojo.getAddress1());
        user.setAddress2(userPojo.getAddress2());
        user.setAnimalBreed(userPojo.getAnimalBreed());
        user.setAnimalCastrated(userPojo.getAnimalCastrated());
        user.setAnimalType(userPojo.getAnimalType());
        user.setAnimalOwner(userPojo.getAnimalOwner());
        user.setBirthYear(userPojo.getBirthYear());
        user.setCity(userPojo.getCity());
        user.setCountry(userPojo.getCountry());
        user.setEmail(userPojo.getEmail());
        user.setFirstName(userPojo.getFirstName());
        user.setMiddleName(userPojo.getMiddleName());
        user.setLastName(userPojo.getLastName());
        user.setName(userPojo.getName());
        user.setEncryptedData(userPojo.getEncryptedData());
        user.setId(userPojo.getId());
        user.setPhone(userPojo.getPhone());
        user.setRegion(userPojo.getRegion());
        user.setGender(userPojo.getGender());
        user.setHeight(userPojo.getHeight());
        user.setWeight(userPojo.getWeight());
        user.setZipCode(userPojo.getZipCode());
        user.setUpdateTimeGMT(userPojo.getUpdateTimeGMT());
        user.setAnamnesis(userPojo.getAnamnesis());
        user.setCodeICD(userPojo.getCodeICD());
        user.setChecksum(userPojo.getChecksum());
        user.setPatientEmail(userPojo.getProtectedEmail());
        user.setPatientPhone(userPojo.getProtectedPhone());
        user.setQuestionnaireTemplate(userPojo.getQuestionnaireTemplate());
        user.setForcedQuestionnaire(userPojo.isForcedQuestionnaire());
        // canQuestionnaireBeStandalone here and docHashId below are read from the pojo, but
        // toUserPojo writes neither one back into a UserPojo.
        user.setCanQuestionnaireBeStandalone(userPojo.isCanQuestionnaireBeStandalone());
        user.setUnitSystem(userPojo.getUnitSystem());
        user.setDateFormat(userPojo.getDateFormat());
        user.setCard4Digits(userPojo.getCard4Digits());
        user.setPrintAllowed(userPojo.isPrintAllowed());
        user.setDefaultZoom(userPojo.getDefaultZoom());
        user.setDefaultAmplitude(userPojo.getDefaultAmplitude());
        user.setApiChecksum(userPojo.getApiChecksum());
        user.setDocHashId(userPojo.getDocHashId());


        // The bit worth 4 is tested before the bit worth 2, and a value with neither bit set, such
        // as 0 or 1, stays patient. For example, types 6 (4+2) gives animal and 3 (2+1) gives
        // doctor.
        int types = userPojo.getTypes();
        String userType = "patient";
        if ((types & 4) > 0) {
            userType = "animal";
        } else if ((types & 2) > 0) {
            userType = "doctor";
        }

        user.setUserType(userType);

        user.setPatientId(userPojo.getPatientId());

        return user;
    }

    /**
     * Inverse of toUser for the fields they share: hash ids and the protected contact fields go
     * back under their pojo names.
     */
    public static UserPojo toUserPojo(User user) {
        UserPojo userPojo = new UserPojo();
        userPojo.setBirthDate(user.getBirthDate());
        userPojo.setHashId(user.getBeeHashId());
        userPojo.setLocalHashId(user.getHashId());
        userPojo.setAddress1(user.getAddress1());
        userPojo.setAddress2(user.getAddress2());
        userPojo.setAnimalBreed(user.getAnimalBreed());
        userPojo.setAnimalCastrated(user.getAnimalCastrated());
        userPojo.setAnimalType(user.getAnimalType());
        userPojo.setAnimalOwner(user.getAnimalOwner());
        userPojo.setBirthYear(user.getBirthYear());
        userPojo.setCity(user.getCity());
        userPojo.setCountry(user.getCountry());
        userPojo.setEmail(user.getEmail());
        userPojo.setFirstName(user.getFirstName());
        userPojo.setMiddleName(user.getMiddleName());
        userPojo.setLastName(user.getLastName());
        userPojo.setName(user.getName());
        userPojo.setEncryptedData(user.getEncryptedData());
        userPojo.setId(user.getId());
        userPojo.setPhone(user.getPhone());
        userPojo.setRegion(user.getRegion());
        userPojo.setGender(user.getGender());
        userPojo.setHeight(user.getHeight());
        userPojo.setWeight(user.getWeight());
        userPojo.setZipCode(user.getZipCode());
        userPojo.setUpdateTimeGMT(user.getUpdateTimeGMT());
        userPojo.setAnamnesis(user.getAnamnesis());
        userPojo.setCodeICD(user.getCodeICD());
        userPojo.setChecksum(user.getChecksum());
        userPojo.setProtectedEmail(user.getPatientEmail());
        userPojo.setProtectedPhone(user.getPatientPhone());
        userPojo.setQuestionnaireTemplate(user.getQuestionnaireTemplate());
        userPojo.setForcedQuestionnaire(user.isForcedQuestionnaire());
        userPojo.setUnitSystem(user.getUnitSystem());
        userPojo.setDateFormat(user.getDateFormat());
        userPojo.setCard4Digits(user.getCard4Digits());
        userPojo.setPrintAllowed(user.isPrintAllowed());
        userPojo.setDefaultZoom(user.getDefaultZoom());
        userPojo.setDefaultAmplitude(user.getDefaultAmplitude());
        userPojo.setApiChecksum(user.getApiChecksum());

        // Each comparison puts the literal on the left, so a null userType throws no exception and
        // leaves types at 0. Each code decodes back through toUser to the same string: 5 has the 4
        // bit set, 2 has the 2 bit set, 1 has neither, and 0 also decodes as patient.
        int types = 0;
        if ("patient".equals(user.getUserType())) {
            types = 1;
        } else if ("doctor".equals(user.getUserType())) {
            types = 2;
        } else if ("animal".equals(user.getUserType())) {
            types = 5;
        }
        userPojo.setTypes(types);

        userPojo.setPatientId(user.getPatientId());

        return userPojo;
    }

    /**
     * The pojo's local ids fill studyHashId, doctorHashId and patientHashId, and its plain ids
     * fill the Bee-named fields. Creator maps to doctor throughout, and the bucket name goes to
     * bucket.
     */
    public static Study toStudy(StudyPojo studyPojo) {
        Study study = new Study();

        study.setStudyHashId(studyPojo.getLocalStudyHashId());
        study.setDoctorHashId(studyPojo.getLocalCreatorHashId());
        study.setPatientHashId(studyPojo.getLocalPatientHashId());
        study.setBucket(studyPojo.getAwsS3bucketName());
        study.setStudyBeeHashId(studyPojo.getStudyHashId());
        study.setPatientBeeHashId(studyPojo.getPatientHashId());
        study.setDoctorBeeHashId(studyPojo.getCreatorHashId());
        study.setBeginTime(studyPojo.getStartTime());
        study.setDeviceClass(studyPojo.getDeviceClass());
        study.setDeviceNumber(studyPojo.getDeviceNumber());
        study.setDuration(studyPojo.getDuration());
        study.setSamplingRate(studyPojo.getSamplingRate());
        study.setNumberOfSamples(studyPojo.getNumberOfSamples());
        study.setNumberOfLeads(studyPojo.getNumberOfLeads());
        study.setUnitsPerMv(studyPojo.getUnitsPerMv());
        study.setTimeZoneOffset(studyPojo.getStartTimeZoneOffset());
        study.setStatus(studyPojo.getStatus());
        study.setHeight(studyPojo.getHeight());
        study.setWeight(studyPojo.getWeight());
        study.setGender(studyPojo.getGender());
        study.setAnamnesis(studyPojo.getAnamnesis());
        study.setCodeICD(studyPojo.getCodeICD());
        study.setUpdateTimeGMT(studyPojo.getUpdateTimeGMT());
        study.setStudyPrefix(studyPojo.getStudyPrefix());
        study.setSoundDuration(studyPojo.getSoundDuration());
        study.setSoundFormat(studyPojo.getSoundFormat());
        study.setSoundFileName(studyPojo.getSoundFileName());
        study.setSoundFileLink(studyPojo.getSoundFileLink());
        study.setQuestionnaire(studyPojo.getQuestionnaire());
        study.setUnitSystem(studyPojo.getUnitSystem());
        study.setStudyType(studyPojo.getStudyType());
        study.setElectrodesPosition(studyPojo.getElectrodesPosition());
        study.setReportRequest(studyPojo.getReportRequest());
        // externalLink on the pojo and link on the study hold the same value under two names.
        study.setLink(studyPojo.getExternalLink());

        return study;
    }

    /**
     * Reverses toStudy(StudyPojo), adding an age and narrowing the duration. The study's birthday,
     * comment1, medicines and leadSelection are not written into the pojo.
     */
    public static StudyPojo toStudyPojo(Study study) {
        StudyPojo studyPojo = new StudyPojo();

        studyPojo.setLocalStudyHashId(study.getStudyHashId());
        studyPojo.setLocalPatientHashId(study.getPatientHashId());
        studyPojo.setLocalCreatorHashId(study.getDoctorHashId());
        studyPojo.setAwsS3bucketName(study.getBucket());
        studyPojo.setStudyHashId(study.getStudyBeeHashId());
        studyPojo.setPatientHashId(study.getPatientBeeHashId());
        studyPojo.setCreatorHashId(study.getDoctorBeeHashId());
        studyPojo.setStartTime(study.getBeginTime());
        studyPojo.setDeviceClass(study.getDeviceClass());
        studyPojo.setDeviceNumber(study.getDeviceNumber());
        // The cast narrows the study duration to int, so a duration outside the int range does not
        // reach the pojo intact.
        studyPojo.setDuration((int) study.getDuration());
        studyPojo.setSamplingRate(study.getSamplingRate());
        studyPojo.setNumberOfSamples(study.getNumberOfSamples());
        studyPojo.setNumberOfLeads(study.getNumberOfLeads());
        studyPojo.setUnitsPerMv(study.getUnitsPerMv());
        studyPojo.setStartTimeZoneOffset(study.getTimeZoneOffset());
        studyPojo.setStatus(study.getStatus());
        // The age is set only when both birthday and begin time are present; otherwise setAge is
        // never called for this pojo.
        if (study.getBirthday() != null && study.getBeginTime() != null) {
            studyPojo.setAge(DateUtils.getAge(study.getBirthday(), study.getBeginTime()));
        }
        studyPojo.setHeight(study.getHeight());
        studyPojo.setWeight(study.getWeight());
        studyPojo.setGender(study.getGender());
        studyPojo.setAnamnesis(study.getAnamnesis());
        studyPojo.setCodeICD(study.getCodeICD());
        studyPojo.setUpdateTimeGMT(study.getUpdateTimeGMT());
        studyPojo.setStudyPrefix(study.getStudyPrefix());
        studyPojo.setSoundDuration(study.getSoundDuration());
        studyPojo.setSoundFormat(study.getSoundFormat());
        studyPojo.setSoundFileName(study.getSoundFileName());
        studyPojo.setSoundFileLink(study.getSoundFileLink());
        studyPojo.setQuestionnaire(study.getQuestionnaire());
        studyPojo.setUnitSystem(study.getUnitSystem());
        studyPojo.setStudyType(study.getStudyType());
        studyPojo.setElectrodesPosition(study.getElectrodesPosition());
        studyPojo.setReportRequest(study.getReportRequest());
        studyPojo.setExternalLink(study.getLink());

        return studyPojo;
    }

    /**
     * This only unwraps the case's IxratecFiles; if getIxratecFiles returns null, the next
     * overload throws NullPointerException at its first call.
     */
    public static Study toStudy(EcgFilesCase ecgFilesCase) {
        IxratecFiles beeFiles = ecgFilesCase.getIxratecFiles();
        return toStudy(beeFiles);
    }

    /**
     * Takes the study id from the session id and everything else from the record info. Compared
     * with toStudy(RecordInfoEntity), it also sets studyHashId, unitsPerMv, numberOfSamples,
     * samplingRate, and comment1 from remark1. It sets no Bee-named id, bucket or link.
     */
    public static Study toStudy(IxratecFiles beeFiles) {
        Study study = new Study();
        RecordInfoEntity ri = beeFiles.getRecordInfo();

        study.setStudyHashId(beeFiles.getSessionId());
        study.setPatientHashId(ri.getPatientHash());
        study.setDoctorHashId(ri.getDoctorHash());
        study.setUnitsPerMv(ri.getUnitsInMv());
        study.setNumberOfSamples(ri.getGlvectorsInFile());
        study.setSamplingRate(ri.getSamplingRate());
        // numberOfSamples and the duration both come from getGlvectorsInFile. A sampling rate of 0
        // is stored as 0 on the study, but the duration is computed at 400 Hz, so 8000 vectors
        // give 20000.
        study.setDuration(calcDuration(ri.getGlvectorsInFile(), ri.getSamplingRate()));
        study.setDeviceClass(ri.getDeviceClass());
        study.setDeviceNumber(ri.getDeviceNumber());
        study.setBeginTime(ri.getBeginTimeVisible());
        study.setTimeZoneOffset(ri.getTimeZoneOffset());

        study.setBirthday(ri.getBirthday());
        study.setGender(ri.getGender());
        study.setCodeICD(ri.getCodeICD());
        study.setComment1(ri.getRemark1());
        study.setHeight(ri.getHeight());
        study.setWeight(ri.getWeight());
        study.setMedicines(ri.getMedicines());
        study.setAnamnesis(ri.getAnamnesis());
        study.setUpdateTimeGMT(ri.getUpdateTimeGMT());
        study.setSoundDuration(ri.getSoundDuration());
        study.setSoundFormat(ri.getSoundFormat());
        study.setSoundFileName(ri.getSoundFileName());
        study.setQuestionnaire(ri.getQuestionnaire());
        study.setUnitSystem(ri.getUnitSystem());
        study.setStudyType(ri.getStudyType());
        study.setElectrodesPosition(ri.getElectrodesPosition());
        study.setReportRequest(ri.getReportRequest());
        study.setLeadSelection(ri.getLeadSelection());

        return study;
    }

    /**
     * Fills the same patient, device and sound fields as the IxratecFiles overload. It does not
     * set studyHashId, unitsPerMv, numberOfSamples, samplingRate or comment1, but the sampling
     * rate still feeds the duration.
     */
    public static Study toStudy(RecordInfoEntity recordInfoEntity) {
        Study study = new Study();

        study.setMedicines(recordInfoEntity.getMedicines());
        study.setAnamnesis(recordInfoEntity.getAnamnesis());
        study.setGender(recordInfoEntity.getGender());
        study.setBirthday(recordInfoEntity.getBirthday());
        study.setHeight(recordInfoEntity.getHeight());
        study.setWeight(recordInfoEntity.getWeight());
        study.setCodeICD(recordInfoEntity.getCodeICD());
        study.setBeginTime(recordInfoEntity.getBeginTimeVisible());
        // The duration is in milliseconds, computed as samples * 1000 / rate. For example, 6000
        // samples at 200 Hz gives 30000. When the rate is 0, calcDuration takes 400 Hz.
        long duration = calcDuration(recordInfoEntity.getGlvectorsInFile(), recordInfoEntity.getSamplingRate());
        study.setDuration(duration);
        study.setDeviceClass(recordInfoEntity.getDeviceClass());
        study.setDeviceNumber(recordInfoEntity.getDeviceNumber());
        study.setDoctorHashId(recordInfoEntity.getDoctorHash());
        study.setPatientHashId(recordInfoEntity.getPatientHash());
        study.setTimeZoneOffset(recordInfoEntity.getTimeZoneOffset());
        study.setUpdateTimeGMT(recordInfoEntity.getUpdateTimeGMT());
        study.setSoundDuration(recordInfoEntity.getSoundDuration());
        study.setSoundFormat(recordInfoEntity.getSoundFormat());
        study.setSoundFileName(recordInfoEntity.getSoundFileName());
        study.setQuestionnaire(recordInfoEntity.getQuestionnaire());
        study.setUnitSystem(recordInfoEntity.getUnitSystem());
        study.setStudyType(recordInfoEntity.getStudyType());
        study.setElectrodesPosition(recordInfoEntity.getElectrodesPosition());
        study.setReportRequest(recordInfoEntity.getReportRequest());
        study.setLeadSelection(recordInfoEntity.getLeadSelection());

        return study;
    }

    /**
     * Returns milliseconds as a long. The integer division truncates, so 1001 samples at 400 Hz
     * give 1001000 / 400 = 2502, not 2502.5.
     */
    private static long calcDuration(long numberOfSamples, int samplingRate) {
        // Zero is the only rate that is replaced, which keeps the division below from dividing by
        // zero. A negative rate passes through and flips the sign of the duration.
        if (samplingRate == 0) {
            samplingRate = 400;
        }
        // Multiplying by 1000L before dividing keeps sub-second precision; dividing first would
        // turn 1001 / 400 into 2 and then 2000.
        return 1000L * numberOfSamples / samplingRate;
    }
}
