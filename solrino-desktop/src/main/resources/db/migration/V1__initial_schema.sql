-- First schema (H2 1.4). Identifiers are unquoted, so H2 stores them upper-case, as Hibernate and
-- Querydsl (both unquoted) and V2_1 (backticks, upper-cased by H2 1.4) expect.

CREATE TABLE audio_libraries (
    lid      INT AUTO_INCREMENT PRIMARY KEY,
    sid      INT,
    name     VARCHAR(255),
    sourceId INT NOT NULL DEFAULT 0,
    userId   BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE audio_categories (
    lid      INT AUTO_INCREMENT PRIMARY KEY,
    sid      INT,
    name     VARCHAR(255),
    parentId INT,
    sourceId INT,
    userId   BIGINT
);
CREATE INDEX IDX_AUDIO_CATEGORIES_SRC_USER_PARENT ON audio_categories(sourceId, userId, parentId);

CREATE TABLE audio_clips (
    lid           BIGINT AUTO_INCREMENT PRIMARY KEY,
    sid           BIGINT,
    uid           VARCHAR(255),
    libraryId     INT,
    categoryId    INT,
    subcategoryId INT,
    category      VARCHAR(255),
    subcategory   VARCHAR(255),
    description   VARCHAR,
    duration      INT,
    channels      TINYINT,
    bitDepth      INT,
    sampleRate    INT,
    localFileUri  VARCHAR(2048),
    remoteFileUri VARCHAR(2048),
    filename      VARCHAR(2048),
    sourceId      INT,
    userId        BIGINT
);
CREATE INDEX IDX_AUDIO_CLIPS_SRC_USER_LIB ON audio_clips(sourceId, userId, libraryId);

-- Pre-2.1 cache table; V2_1__update_cached_media copies sourceId, uid, ch, filename, preview
-- into its final shape and drops this one.
CREATE TABLE cached_media (
    id       UUID DEFAULT RANDOM_UUID() PRIMARY KEY,
    sourceId INT,
    uid      VARCHAR(10),
    ch       TINYINT DEFAULT 0,
    filename VARCHAR(500),
    preview  BOOLEAN DEFAULT TRUE
);
