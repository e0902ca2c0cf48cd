package app.ui.dialog.model;

import java.util.ArrayList;

/**
 * Most strings default to empty, but bookId, title, author and version start null, so check those
 * before use.
 */
public class BookDetail {
    public String bookId;
    public String title;
    public String author;
    public int status = 0;
    public int lessonCount = 0;
    public int pageCount = 0;
    public int chapterCount = 0;
    public int progress = 0;
    public int downloads = 0;
    /**
     * grade, subject, semester, level, rank, maxCount and versionCode start at -1. The other
     * counts start at zero.
     */
    public int grade = -1;
    public int subject = -1;
    public int semester = -1;
    public String version;
    public int level = -1;
    public String url = "";
    public String name = "";
    public String coverUrl = "";
    public String description = "";
    public String category = "";
    public String editor = "";
    public String localPath = "";
    public String remark = "";
    public String createTime = "";
    public String updateTime = "";
    public String language = "";
    public String fileSize = "";
    public String md5 = "";
    public String startDate = "";
    public String endDate = "";
    public String code = "";
    public String edition = "";
    public String series = "";
    public String brief = "";
    public String note = "";
    public String tagLine = "";
    public String source = "";
    public String ownerId = "";
    public int rank = -1;
    public int maxCount = -1;
    public String previewUrl = "";
    public String thumbnail = "";
    public String imageUrl = "";
    public String extra = "";
    public String link = "";
    public int versionCode = -1;
    /** A phonetic entry: the sound or example word, its tips, explanation, audio and video. */
    public String word = "";
    public String content = "";
    public String explanation = "";
    public String audioName = "";
    public String audioUrl = "";
    public String empAudioName = "";
    public String empAudioUrl = "";
    public String videoName = "";
    public String videoUrl = "";
    /**
     * lessons and textbooks start null until assigned.
     */
    public ArrayList<LessonRecord> lessons;
    public ArrayList<TextbookInfo> textbooks;
    /** Letter word (LetterWords -> LetterMain): id, phonetic, Chinese text, word/sentence audio, stroke and word videos, image, list index, type (0 = letter). */
    public int id = 0;
    public String phonetic = "";
    public String chinese = "";
    public String audioFile0 = "";
    public String audioFile1 = "";
    public String videoFile = "";
    public String wordVideo = "";
    public String wordVideoUrl = "";
    public String imageFile = "";
    public int index = 0;
    public int type = 0;
    /**
     * A word (WordList from funcid 110, WordBook from funcid 103; read by WordMain, WordRead and
     * WordExercise1/2): meaning holds the senses split by "|", cnLines each sense's examples and
     * altLines its other examples, enAudios/altAudios their "##"-separated audio names. star1..star4
     * are the read, write and two use levels (-1 = none), score1..score4 their best scores; lessons
     * are the word's exercises and lessonIndex the current one.
     */
    public int wordId;
    public String meaning = "";
    public String ukAudio = "";
    public String usAudio = "";
    public String imageName = "";
    public String cnLines = "";
    public String enAudios = "";
    public String altLines = "";
    public String altAudios = "";
    public String antonyms = "";
    public String synonyms = "";
    public String collocation = "";
    public String spelling = "";
    public String forms = "";
    public String differ = "";
    public String wordGroup = "";
    public String derived = "";
    public String wordFun = "";
    public String prefix = "";
    public String suffix = "";
    public String wordRoot = "";
    public int similarId, groupId;
    public int star1, star2, star3, star4;
    public int score1, score2, score3, score4;
    public int lessonIndex;
    public String audioPath = "", imagePath = "", pdfPath = "", videoPath = "";
}
