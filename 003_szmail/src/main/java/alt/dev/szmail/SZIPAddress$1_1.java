package alt.dev.szmail;

class SZIPAddress$1_1
{
}
