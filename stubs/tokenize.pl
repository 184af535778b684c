#!/usr/bin/perl
# Stand-in for the external Perl tokenizer that tokenizer/PerlTokenizer pipes documents through
# (named by script_file in its config). Reads text on standard input and writes tokens separated
# by single spaces: with -ss, one sentence per line (a sentence ends at . ! or ? and at a blank
# line); without it, one line per input line. -notok passes the words through untokenized. Other
# flags PerlTokenizer may pass are accepted and ignored.
use strict;
use warnings;
use utf8;
binmode(STDIN, ':encoding(UTF-8)');
binmode(STDOUT, ':encoding(UTF-8)');

my $split = grep { $_ eq '-ss' } @ARGV;
my $notok = grep { $_ eq '-notok' } @ARGV;

sub tokens {
	my ($s) = @_;
	return split(' ', $s) if $notok;
	my @toks;
	while ($s =~ /(\w+(?=n't)|n't|'(?:s|re|ve|ll|d|m)\b|\w+(?:[-.]\w+)*|[.!?]+|\S)/gi) {
		push @toks, $1;
	}
	return @toks;
}

my $text = do { local $/; <STDIN> };
$text = '' unless defined $text;
if ($split) {
	for my $para (split /\n\s*\n/, $text) {
		my @sent;
		for my $tok (tokens($para)) {
			push @sent, $tok;
			if ($tok =~ /^[.!?]+$/) {
				print join(' ', @sent), "\n";
				@sent = ();
			}
		}
		print join(' ', @sent), "\n" if @sent;
	}
} else {
	for my $line (split /\n/, $text) {
		my @toks = tokens($line);
		print join(' ', @toks), "\n" if @toks;
	}
}
