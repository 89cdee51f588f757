package alt.dev.szmail;
