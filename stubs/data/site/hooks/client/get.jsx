// Relay client entry (stand-in origin): the home tab of the relay.
import { Banner } from './lib/banner.jsx';

export default function Get({ relayClientBaseUrl }) {
  return (
    <main>
      <Banner title="Flashback relay" />
      <p>Served by {relayClientBaseUrl}</p>
      <img src="/metropolis-restored/poster.png" alt="Metropolis" />
    </main>
  );
}
