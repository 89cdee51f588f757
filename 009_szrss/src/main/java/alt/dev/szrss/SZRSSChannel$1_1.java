package alt.dev.szrss;

class SZRSSChannel$1_1 {}
