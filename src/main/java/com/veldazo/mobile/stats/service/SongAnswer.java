/*
 * An immutable value recording whether one song in one category was answered correctly. Equality,
 * hashing and text form cover all three fields.
 */
package com.veldazo.mobile.stats.service;

public final class SongAnswer {
  private final long categoryId;
  
  private final boolean correct;
  
  private final long songId;
  
  public SongAnswer(long categoryId, long songId, boolean correct) {
    this.categoryId = categoryId;
    this.songId = songId;
    this.correct = correct;
  }
  
  public boolean equals(Object other) {
    if (this == other)
      return true; 
    if (!(other instanceof SongAnswer))
      return false; 
    // Answers are equal only when the category id, song id and correctness all match; an object of
    // another type is never equal.
    return (this.categoryId != ((SongAnswer)other).categoryId) ? false : ((this.songId != ((SongAnswer)other).songId) ? false : ((this.correct != ((SongAnswer)other).correct) ? false : true));
  }
  
  public int hashCode() {
    int categoryHash = Long.hashCode(this.categoryId);
    int songHash = Long.hashCode(this.songId);
    int correctValue = this.correct ? 1 : 0;
    int correctHash = correctValue;
    if (correctValue != 0)
      correctHash = 1; 
    // For example, categoryId 2, songId 5 and correct true give (2 * 31 + 5) * 31 + 1 = 2078.
    return (categoryHash * 31 + songHash) * 31 + correctHash;
  }
  
  public String toString() {
    return "SongAnswer(categoryId=" + this.categoryId + ", songId=" + this.songId + ", correct=" + this.correct + ')';
  }
}
