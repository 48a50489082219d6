/*
 * Declares two operations: returning a domain string and blacklisting a given domain.
 */
package guess.song.music.pop.quiz.service.domain;

public interface DomainProvider {

    String getDomain();

    void blacklistDomain(String domain);
}
